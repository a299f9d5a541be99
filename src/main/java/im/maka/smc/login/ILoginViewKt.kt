/*
 * Declares a file-private log tag that nothing in this file reads.
 */
package im.maka.smc.login

private const val TAG = "ILoginView"
