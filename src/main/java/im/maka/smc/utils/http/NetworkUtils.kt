package im.maka.smc.utils.http

import android.content.Context
import android.net.ConnectivityManager
import im.maka.smc.app.AppConfig

object NetworkUtils {

    /**
     * True when the device has a connected network. With no ConnectivityManager it answers true,
     * so requests are tried rather than served from cache only.
     */
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = AppConfig.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return true
        return manager.activeNetworkInfo?.isConnected == true
    }
}
