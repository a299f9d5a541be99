/*
 * Checks connectivity through the application context held in AppConfig, so SmcApplication must
 * have set that context first.
 */
package im.maka.smc.utils.http

import android.content.Context
import android.net.ConnectivityManager
import im.maka.smc.app.AppConfig

object NetworkUtils {

    /**
     * True when the device has a connected network.
     */
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = AppConfig.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
