/*
 * Holds the log tag for the web API interceptor.
 */
package im.maka.smc.web.api

private const val TAG = "WebApiInterceptor"
