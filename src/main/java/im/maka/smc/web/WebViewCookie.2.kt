package im.maka.smc.web

/**
 * Tag passed to Log calls so output can be filtered by this file's name.
 */
private const val TAG = "WebViewCookie"
