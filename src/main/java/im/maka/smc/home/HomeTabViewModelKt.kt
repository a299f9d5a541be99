/*
 * Declares a file-private log tag that nothing in this file reads.
 */
package im.maka.smc.home

private const val TAG = "HomeTabViewModel"
