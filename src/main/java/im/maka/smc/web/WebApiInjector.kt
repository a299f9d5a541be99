/*
 * Prepares a web view for the app's pages. It applies the settings first, then builds one
 * WebViewJSInterface bound to the container, registers the native APIs on it and exposes it to
 * page scripts as window.androidApi. The interface is returned so the caller can keep using it.
 * initWebviewSetting is public and can also be called on its own.
 */
package im.maka.smc.web

import android.os.Build
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import im.maka.smc.app.AppConfig
import im.maka.smc.utils.SystemUtil
import im.maka.smc.web.api.AppInfoApi
import im.maka.smc.web.api.CopyTextApi
import im.maka.smc.web.api.LoginWebApi
import im.maka.smc.web.api.LogoutApi
import im.maka.smc.web.api.QrCodeWebApi
import im.maka.smc.web.api.SaveImageApi
import im.maka.smc.web.api.ScanQrCodeApi
import im.maka.smc.web.api.ShareUrlApi
import im.maka.webview.api.CheckApi
import im.maka.webview.api.OpenLinkApi
import im.maka.webview.api.WebViewApi
import im.maka.webview.api.WebViewContainer
import im.maka.webview.api.WebViewJSInterface

object WebApiInjector {

    fun inject(webView: WebView, container: WebViewContainer): WebViewJSInterface {
        initWebviewSetting(webView)

        val jsInterface = WebViewJSInterface(container)
        // The first four APIs are registered under explicit names; the rest use the registerApi
        // overload that takes no name.
        jsInterface.registerApi("appInfo", AppInfoApi(webView.context))
        jsInterface.registerApi("login", LoginWebApi())
        jsInterface.registerApi("openUrl", OpenLinkApi())
        jsInterface.registerApi("shareUrl", ShareUrlApi())
        jsInterface.registerApi(QrCodeWebApi())
        jsInterface.registerApi(ScanQrCodeApi())
        jsInterface.registerApi(CopyTextApi())
        jsInterface.registerApi(SaveImageApi())
        jsInterface.registerApi(LogoutApi())
        jsInterface.registerApi(CheckApi())
        webView.addJavascriptInterface(jsInterface, "androidApi")
        return jsInterface
    }

    fun initWebviewSetting(webView: WebView) {
        val settings = webView.settings

        // native setting
        settings.setAllowContentAccess(true)
        settings.setJavaScriptEnabled(true)
        settings.setUseWideViewPort(true)
        settings.setPluginsEnabled(true)

        settings.setAppCacheEnabled(true)
        settings.setDomStorageEnabled(true)
        settings.setDatabaseEnabled(true)
        settings.setGeolocationEnabled(true)

        webView.setVideoFullScreen(webView.context, true)

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets audio and video start without a tap; this call exists only from API 17 onward,
            // hence the version check.
            settings.setMediaPlaybackRequiresUserGesture(false)
        }
        settings.setCacheMode(WebSettings.LOAD_DEFAULT)

        // Minimum sizes of 1 effectively remove the floor, while the default sizes are raised to
        // 36.
        settings.setMinimumFontSize(1)
        settings.setMinimumLogicalFontSize(1)
        settings.setDefaultFixedFontSize(36)
        settings.setDefaultFontSize(36)

        // Turns off file access so pages cannot read local files; any exception is only printed,
        // and the remaining setup continues.
        try {
            settings.setAllowFileAccessFromFileURLs(false)
            settings.setAllowFileAccess(false)
            settings.setAllowUniversalAccessFromFileURLs(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Appends the version code; for example, a code of 12 adds " SMC_Android/12" to the
        // existing agent.
        settings.setUserAgentString(settings.getUserAgentString() + " SMC_Android/" + SystemUtil.getVersionCode(AppConfig.context))
    }
}
