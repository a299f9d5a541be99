package im.maka.smc.utils.http

/**
 * File-private log tag, so it cannot clash with other TAG constants.
 */
private const val TAG = "ApiException"
