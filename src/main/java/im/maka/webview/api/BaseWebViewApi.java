/*
 * Base for bridge APIs: it keeps the WebViewJSInterface given to onRegister until onUnregister
 * clears it, and sends callbacks through it, so subclasses can answer the page after invoke has
 * returned.
 */
package im.maka.webview.api;

import android.content.Intent;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public abstract class BaseWebViewApi implements WebViewApi {

    private WebViewJSInterface mJSInterface;

    @Override
    public void onRegister(WebViewJSInterface jsInterface) {
        mJSInterface = jsInterface;
    }

    @Override
    public void onUnregister() {
        mJSInterface = null;
    }

    /**
     * Drops the callback without notice when unregistered or when id is null.
     */
    public final void invokeCallback(String id, JSONObject data) {
        if (mJSInterface != null && id != null) {
            mJSInterface.invokeCallback(id, data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Nullable
    public WebViewJSInterface getJSInterface() {
        return mJSInterface;
    }
}
