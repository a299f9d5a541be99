package im.maka.smc.reactnative.view;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.tencent.smtt.sdk.WebView;

import im.maka.smc.web.WebUrl;
import im.maka.smc.web.X5WebView;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Makes the X5WebView behind the JS component "RTCX5WebView", so React pages show web pages with
 * the same bridge, settings and cookies as the app's own web screens. The WebViewConfig given is
 * applied to every view it makes, after X5WebView's own settings.
 */
public class RTCX5WebViewManager extends SimpleViewManager<X5WebView> {

    protected static final String REACT_CLASS = "RTCX5WebView";

    private static final String HTML_MIME_TYPE = "text/html";
    private static final String HTML_ENCODING = "UTF-8";

    private final WebViewConfig mWebViewConfig;

    public RTCX5WebViewManager() {
        // X5WebView already applies the app's settings, so by default nothing is added.
        this(new WebViewConfig() {
            @Override
            public void configWebView(WebView webView) {
            }
        });
    }

    public RTCX5WebViewManager(WebViewConfig webViewConfig) {
        mWebViewConfig = webViewConfig;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected X5WebView createViewInstance(ThemedReactContext reactContext) {
        Context context = hostContext(reactContext);
        X5WebView webView = new X5WebView(context);
        // Like the app's web screens, the view follows web messages and login/logout while its
        // activity lives.
        if (context instanceof LifecycleOwner) {
            webView.observeWebMessage((LifecycleOwner) context);
        }
        mWebViewConfig.configWebView(webView);
        return webView;
    }

    /**
     * X5WebView hands its context to the bridge as a FragmentActivity, so the page's activity is
     * used: the root view's context, else the current React activity, else the React context.
     */
    private static Context hostContext(ThemedReactContext reactContext) {
        Context base = reactContext.getBaseContext();
        if (base instanceof FragmentActivity) {
            return base;
        }
        Activity activity = reactContext.getCurrentActivity();
        if (activity instanceof FragmentActivity) {
            return activity;
        }
        return reactContext;
    }

    /**
     * source: {html, baseUrl} loads that markup; {uri, headers} loads the url, a path without a
     * scheme being resolved on the app's web host. The page already showing is not reloaded.
     */
    @ReactProp(name = "source")
    public void setSource(X5WebView view, @Nullable ReadableMap source) {
        if (source == null) {
            return;
        }
        if (source.hasKey("html")) {
            String baseUrl = source.hasKey("baseUrl") ? source.getString("baseUrl") : "";
            view.loadDataWithBaseURL(baseUrl, source.getString("html"), HTML_MIME_TYPE, HTML_ENCODING, null);
            return;
        }
        if (source.hasKey("uri")) {
            String url = source.getString("uri");
            if (url == null) {
                return;
            }
            if (Uri.parse(url).getScheme() == null) {
                url = WebUrl.INSTANCE.resolveUrl(url);
            }
            if (url.equals(view.getUrl())) {
                return;
            }
            if (source.hasKey("headers") && !source.isNull("headers")) {
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, Object> entry : source.getMap("headers").toHashMap().entrySet()) {
                    headers.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                view.loadUrl(url, headers);
            } else {
                view.loadUrl(url);
            }
        }
    }

    @Override
    public void onDropViewInstance(X5WebView webView) {
        super.onDropViewInstance(webView);
        webView.destroy();
    }
}
