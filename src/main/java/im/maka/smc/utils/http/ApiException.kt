package im.maka.smc.utils.http

import java.io.IOException

/**
 * File-private log tag, so it cannot clash with other TAG constants.
 */
private const val TAG = "ApiException"

/**
 * A reply of the app's server that is not a success: [code] is the server's code (the envelope's
 * "code", or the HTTP status when the reply carries no envelope) and the message is its text.
 * It is an IOException so that OkHttp interceptors may throw it as a failed call.
 */
class ApiException(val code: Int, message: String?) : IOException(message) {
    override fun toString(): String = "$TAG(code=$code, message=$message)"
}
