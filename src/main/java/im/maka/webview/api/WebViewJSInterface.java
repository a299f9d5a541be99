/*
 * Bridges the page and native code: the page calls invoke with a JSON payload naming an API and a
 * callback id, the work is posted to the thread that built this object, and answers go back by
 * evaluating window.androidInvokeCallback through the container. All page-bound traffic, including
 * callbacks, lifecycle hooks, native messages and web messages, goes through the container's eval
 * and is skipped once destroy has cleared the container. Registered APIs get this object on
 * registration and receive activity results and, on destroy, unregistration.
 */
package im.maka.webview.api;

import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewJSInterface {

    private static final String TAG = "WebViewJSInterface";

    @Nullable
    private WebViewContainer mContainer;
    /**
     * Keyed by API name; insertion order fixes the order of the onUnregister and onActivityResult
     * calls.
     */
    private Map<String, WebViewApi> mWebViewApis = new LinkedHashMap<>();
    @Nullable
    private Handler mHandler;

    public WebViewJSInterface(@NonNull WebViewContainer container) {
        mContainer = container;
        // Bound to the constructing thread's looper; invoke arrives on the WebView's background
        // bridge thread, so API work is posted back here.
        mHandler = new Handler();
    }

    @Nullable
    public WebViewContainer getContainer() {
        return mContainer;
    }

    public void registerApi(String apiName, WebViewApi api) {
        api.onRegister(this);
        // A second registration under the same name replaces the map entry, and the replaced API
        // receives no onUnregister.
        mWebViewApis.put(apiName, api);
    }

    public void registerApi(WebViewApi webViewApi) {
        webViewApi.onRegister(this);
        mWebViewApis.put(webViewApi.getName(), webViewApi);
    }

    public boolean checkApi(String apiName) {
        return mWebViewApis.containsKey(apiName);
    }

    /**
     * The return value goes straight back to the page's synchronous call: null means accepted or
     * intercepted, anything else is error text.
     */
    @JavascriptInterface
    public String invoke(String payload) {
        Log.i(TAG, "invoke:" + payload);

        try {
            JSONObject jsonObject = new JSONObject(payload);
            // getString throws when name or id is missing, and the outer catch turns that into the
            // returned message.
            final String name = jsonObject.getString("name");
            final String id = jsonObject.getString("id");
            final JSONObject data = jsonObject.optJSONObject("data");  // data maybe null

            if (mContainer != null) {
                boolean intercept = mContainer.onInterceptApi(name, id, data);
                if (intercept) return null;
            }

            final WebViewApi webViewApi = mWebViewApis.get(name);
            // An unknown name is answered twice: an error callback posted for the id, and the
            // error string returned at once.
            if (webViewApi == null) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.putOpt("error",  "不支持的接口");

                            } catch (JSONException e) {
                                // ignore.
                            }
                            invokeCallback(id, jsonObject);
                        }
                    });
                }
                return "不支持的接口:" + name;
            }
            // The API runs later on the handler thread, so invoke returns null before the API's
            // result is known.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject resultObj = new JSONObject();
                        try {
                            String result = webViewApi.invoke(id, data);
                            // Null or empty means the API answers for itself, so no callback is
                            // sent; any other text becomes the callback's error.
                            if (!TextUtils.isEmpty(result)) {
                                resultObj.put("error", result);
                                invokeCallback(id, resultObj);
                            }
                        } catch (Throwable e) {
                            // An exception from the API becomes an error callback and is also
                            // logged to the page console.
                            e.printStackTrace();
                            try {
                                resultObj.putOpt("error", e.getLocalizedMessage());
                            } catch (JSONException ignored) {
                                // ignore.
                            }
                            invokeCallback(id, resultObj);

                            Log.e(TAG, "invoke", e);
                            WebViewContainer container = getContainer();
                            if (container != null) {
                                // quote the message so it cannot break out of the script
                                String format = String.format("console.log(%s)",
                                        JSONObject.quote(String.valueOf(e.getLocalizedMessage())));
                                container.eval(format, null);
                            }
                        }
                    }
                });
            }

        } catch (Throwable e) {
            Log.e(TAG, "invoke.error", e);
            return e.getLocalizedMessage();
        }


        return null;
    }

    public void invokeCallback(String id, JSONObject data) {
        // data must be non-null; its JSON text goes in as an object literal while the id is quoted
        // as a string, so id abc yields androidInvokeCallback("abc",{...}).
        final String json = data.toString();
        Log.i(TAG, "invokeCallback:id = " + id + ", data = " + json);
        if (mContainer != null) {
            mContainer.eval(String.format(
                    "window.androidInvokeCallback&&window.androidInvokeCallback(%s,%s)",
                    JSONObject.quote(id), json), null);
        }
    }

    /**
     * Tasks already posted still run afterwards, but their callbacks are dropped because the
     * container is null.
     */
    public void destroy() {
        for (WebViewApi webViewApi : mWebViewApis.values()) {
            webViewApi.onUnregister();
        }
        mWebViewApis.clear();
        mContainer = null;
    }

    public void onResume() {
        if (mContainer != null) {
            mContainer.eval("window._onResume&&window._onResume()", null);
        }
    }

    public void onPause() {
        if (mContainer != null) {
            mContainer.eval("window._onPause&&window._onPause()", null);
        }
    }

    /**
     * @param callback pass {@code null} if not care about result.
     */
    private boolean sendJSMessageImpl(@NonNull final String name, @Nullable JSONObject data,
                                      @Nullable final WebViewContainer.EvalCallback<Boolean> callback) {
        // Returns true once the script is handed to the container, whether or not the page has a
        // handler.
        if (mContainer != null) {
            String msg = String.format(
                    "window._onNativeMessage&&window._onNativeMessage(%s,%s)", JSONObject.quote(name),
                    data == null ? "{}" : data.toString());

            mContainer.eval(msg, new WebViewContainer.EvalCallback<String>() {
                @Override
                public void onReceiveValue(String jsValue) {
                    // Only text that parseBoolean reads as true, such as "true", gives true;
                    // "undefined" and any other text give false.
                    boolean result = "undefined".equals(jsValue) ? false : Boolean.parseBoolean(jsValue);

                    if (callback != null) {
                        callback.onReceiveValue(result);
                    }
                }
            });
            return true;
        }
        return false;
    }

    public boolean sendJSMessage(String name, JSONObject data, final WebViewContainer.EvalCallback<Boolean> callback) {
        return sendJSMessageImpl(name, data, callback);
    }

    public boolean sendJSMessage(String name, WebViewContainer.EvalCallback<Boolean> callback) {
        return sendJSMessage(name, null, callback);
    }

    /**
     * 立即发送 消息到网页
     * @param name 消息名称
     * @param callback 回调
     * @return 发送成功 返回 true, 否则为 false
     */
    public boolean sendJsMessageImmediate(@NonNull String name, @Nullable WebViewContainer.EvalCallback<Boolean> callback) {
        return sendJsMessageImmediate(name, null, callback);
    }

    /**
     * 立即发送 消息到网页
     * @param name 消息名称
     * @param data 消息内容
     * @param callback 回调
     * @return 发送成功 返回 true, 否则为 false
     */
    public boolean sendJsMessageImmediate(@NonNull String name, @Nullable JSONObject data,
                                          @Nullable WebViewContainer.EvalCallback<Boolean> callback) {
        if (mContainer == null) return false;

        // Unlike sendJSMessage, nothing is sent before the page has loaded; the message is
        // dropped, not queued, and false is returned.
        if (mContainer.getStatus() == WebViewContainer.STATUS_LOADED) {
            return sendJSMessageImpl(name, data, callback);
        } else {
            return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Every registered API sees every result and has to filter by its own request code.
        for (WebViewApi webViewApi : mWebViewApis.values()) {
            webViewApi.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void sendWebMessage(WebMessage webMessage) {
        if (mContainer != null) {
            // Message data is inserted without quoting, so it must be a valid script expression
            // such as JSON text.
            mContainer.eval(String.format("window._onWebMessage&&window._onWebMessage(%s)", webMessage.getData()), null);
        }
    }
}
