/*
 * Intercepts web requests and answers those whose URL ends with a known path with a JavaScript
 * file from the app's assets, or null otherwise.
 */
package im.maka.smc.web.resource

import com.tencent.smtt.export.external.interfaces.WebResourceResponse

import im.maka.smc.app.AppConfig

object AssetsResource {

    fun handle(url: String?): WebResourceResponse? {
        if (url == null) {
            return null
        }

        for ((key, value) in resourceMap) {
            // Matching is by suffix, so the host is ignored.
            if (url.endsWith(key)) {
                try {
                    val ins = AppConfig.context.assets.open("js/${value}")
                    return WebResourceResponse("text/javascript", "utf-8", ins)
                } catch (e: Exception) {
                    // Do nothing.
                }
            }
        }
        return null
    }

}
