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

import im.maka.smc.web.WebUrl;
import im.maka.smc.web.X5WebView;

import javax.annotation.Nullable;

/**
 * Makes the X5WebView behind the JS component "RTCX5WebView", so React pages show web pages with
 * the same bridge, settings and cookies as the app's own web screens.
 */
public class RTCX5WebViewManager extends SimpleViewManager<X5WebView> {

    protected static final String REACT_CLASS = "RTCX5WebView";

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
     * source: {uri} loads the url, a path without a scheme being resolved on the app's web host.
     */
    @ReactProp(name = "source")
    public void setSource(X5WebView view, @Nullable ReadableMap source) {
        if (source == null || !source.hasKey("uri")) {
            return;
        }
        String url = source.getString("uri");
        if (Uri.parse(url).getScheme() == null) {
            url = WebUrl.INSTANCE.resolveUrl(url);
        }
        view.loadUrl(url);
    }

    @Override
    public void onDropViewInstance(X5WebView webView) {
        super.onDropViewInstance(webView);
        webView.destroy();
    }
}
