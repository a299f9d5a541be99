package im.maka.smc.app

import android.content.Context
import com.mcxiaoke.packer.helper.PackerNg

/**
 * App-wide settings. The Application sets [context] first thing in onCreate; everything else
 * reads it from there.
 */
object AppConfig {

    /**
     * The application context. Kotlin reads it as `AppConfig.context`; Java calls
     * `AppConfig.INSTANCE.getContext()`, which is the function below, so the property getter
     * carries another JVM name.
     */
    @get:JvmName("context")
    lateinit var context: Context

    fun getContext(): Context = context

    /**
     * The channel written into the APK by packer-ng; empty when the package carries none.
     */
    val market: String
        get() = PackerNg.getMarket(context)
}
