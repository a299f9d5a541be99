/*
 * Contract for a single hook that applies shared default settings to a WebView.
 */
package im.maka.smc.reactnative.view;

import com.tencent.smtt.sdk.WebView;

/**
 * 用于对 WebView 的一些默认的配置的统一处理
 */
public interface WebViewConfig {

    void configWebView(WebView webView);
}
