/*
 * A web view that serves resource requests from local sources, tracks page load status and bridges
 * page-script calls to native code. Its own client is installed at construction; setWebViewClient
 * only stores a second client, which gets each callback forwarded after the status update.
 * Requests are looked up first in AssetsResource, then in CacheResource, and only then go to the
 * network. Tasks given to addFinishingTask wait for the next finished page. The JS interface
 * injected at construction receives lifecycle events, activity results and messages. Bus
 * WebMessages and login changes reach the page only after observeWebMessage is called.
 */
package im.maka.smc.web;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import im.maka.smc.user.UserManager;
import im.maka.smc.utils.LiveDataBus;
import im.maka.smc.web.api.WebApiInterceptor;
import im.maka.smc.web.resource.AssetsResource;
import im.maka.smc.web.resource.CacheResource;
import im.maka.webview.api.WebMessage;
import im.maka.webview.api.WebViewContainer;
import im.maka.webview.api.WebViewJSInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class X5WebView extends WebView implements WebViewContainer, Observer<WebMessage> {

    private static final String TAG = "X5WebView";
    /**
     * Runnables waiting for the next onPageFinished. The list's own monitor guards every add, copy
     * and clear.
     */
    private final List<Runnable> mPageLoadFinishTasks = new ArrayList<>();
    private WebApiInterceptor mWebApiInterceptor;
    private Observer<Message> mLoginObserver;
    private ActivityStarter mActivityStarter;
    private WebViewJSInterface mJSInterface;
    private WebViewClient mWebViewClient;
    /**
     * Starts as PENDING. It becomes LOADING on load or page start, LOADED on finish, ERROR on a
     * received error and CANCELED on stopLoading.
     */
    private int mStatus = STATUS_PENDING;

    /**
     * Installed in init through super.setWebViewClient, so it stays the active client and calls
     * the stored client from inside each callback.
     */
    private final WebViewClient mDefaultWebViewClient = new WebViewClient() {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {

            try {
                // Assets are tried before the cache, and a non-null response from either ends the
                // lookup. A throwable from either source falls through to the default network
                // handling.
                WebResourceResponse response = AssetsResource.INSTANCE.handle(url);
                if (response != null) {
                    Log.i(TAG, "shouldInterceptRequest:AssetsResource:" + url);
                    return response;
                }

                response = CacheResource.INSTANCE.handle(url);
                if (response != null) {
                    Log.i(TAG, "shouldInterceptRequest:CacheResource:" + url);
                    return response;
                }

            } catch (Throwable e) {
                Log.e(TAG, "shouldInterceptRequest:Failed:" + url, e);
            }

            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Status is set before forwarding. The caller's onPageFinished and the queued tasks
            // therefore already see STATUS_LOADED, and addFinishingTask runs new tasks at once.
            mStatus = STATUS_LOADED;
            if (mWebViewClient != null) {
                mWebViewClient.onPageFinished(webView, url);
            }

            try {

                // Tasks are copied and cleared under the lock, then run outside it, so no task
                // runs twice. An exception from one task skips the rest of the batch, which is
                // already cleared from the queue.
                if (mPageLoadFinishTasks.size() > 0) {
                    List<Runnable> runnableList;
                    synchronized (mPageLoadFinishTasks) {
                        runnableList = new ArrayList<>(mPageLoadFinishTasks);
                        mPageLoadFinishTasks.clear();
                    }
                    for (Runnable runnable : runnableList) {
                        runnable.run();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            // Status becomes LOADING after the default handling. Cookies are initialized before
            // the stored client is told the page started.
            mStatus = STATUS_LOADING;

            WebViewCookie.initCookie(getContext());

            if (mWebViewClient != null) {
                mWebViewClient.onPageStarted(webView, url, favicon);
            }
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            // After ERROR, addFinishingTask queues new tasks until a later load finishes.
            mStatus = STATUS_ERROR;
            if (mWebViewClient != null) {
                mWebViewClient.onReceivedError(webView, webResourceRequest, webResourceError);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The stored client decides first. If it declines, the URL goes through this class's
            // loadUrl, so non-http schemes go to an outside activity. The method always returns
            // true, so the view never navigates on its own.
            if (mWebViewClient != null) {
                if (mWebViewClient.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
            }

            X5WebView.this.loadUrl(url);

            return true;
        }

    };

    public X5WebView(Context context) {
        this(context, null);
    }

    public X5WebView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public X5WebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    /**
     * Only http and https load in the view. Any other scheme, or none, goes to an ACTION_VIEW
     * activity if one resolves and is dropped otherwise. mStatus becomes STATUS_LOADING either way.
     */
    @Override
    public void loadUrl(String url) {
        mStatus = STATUS_LOADING;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)){
            super.loadUrl(url);
            // Cookies are initialized after the load starts, and only for http and https URLs.
            WebViewCookie.initCookie(getContext());
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (getContext().getPackageManager().resolveActivity(intent, 0) != null){
                    // getActivity casts the context to FragmentActivity; if it is not one, the
                    // ClassCastException is caught below and nothing opens.
                    getActivity().startActivity(intent);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        // Unlike the one-argument form, this skips the scheme check and always loads in the view.
        mStatus = STATUS_LOADING;
        super.loadUrl(url, extraHeaders);
        WebViewCookie.initCookie(getContext());
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public ActivityStarter getActivityStarter() {
        return mActivityStarter;
    }

    private void init() {
        // super is needed here because the overridden setWebViewClient only records the second
        // client.
        super.setWebViewClient(mDefaultWebViewClient);
        // The returned interface is the only path for messages to the page, and each later use
        // checks it for null.
        mJSInterface = WebApiInjector.INSTANCE.inject(this, this);
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        mWebViewClient = webViewClient;
    }

    @Override
    public void stopLoading() {
        super.stopLoading();
        // Set after super.stopLoading, so CANCELED replaces any status written while stopping.
        mStatus = STATUS_CANCELED;
    }

    @Override
    public void eval(String script, @Nullable final EvalCallback<String> callback) {
        // The script's result reaches the callback as received; a null callback simply drops it.
        evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (callback != null) {
                    callback.onReceiveValue(value);
                }
            }
        });
    }

    public void sendMessage(String name, JSONObject data){
        if (mJSInterface != null){
            mJSInterface.sendJsMessageImmediate(name, data, null);
        }
    }

    @Override
    public boolean onInterceptApi(String name, String id, JSONObject json) {

        // sendWebMessage calls are posted to the bus as raw JSON text and always count as handled.
        // Views that called observeWebMessage, this one included if it did, then get the message
        // through onChanged.
        if (Constants.METHOD_SEND_WEB_MSG.equals(name)){
            LiveDataBus.get()
                    .with(WebMessage.class)
                    .postValue(new WebMessage(json.toString()));
            return true;
        }

        // Any other name goes to the optional interceptor. With none set, false marks the call as
        // not intercepted.
        if (mWebApiInterceptor != null) {
            return mWebApiInterceptor.onInterceptApi(name, id, json);
        }

        return false;
    }

    @Override
    public void openUrl(String url, String title, boolean horizontal) {

        if (TextUtils.isEmpty(url)) return;
        if (getContext() == null) return;

        // If horizontal is true, a new WebViewActivity opens; if false, the URL loads in this view
        // through the scheme-checking loadUrl.
        if (horizontal) {
            WebViewActivity.open(getContext(), url, title);
        } else {
            loadUrl(url);
        }
    }

    @Override
    public void addFinishingTask(@NotNull Runnable runnable) {
        // Runs at once if the page has finished, otherwise waits for the next onPageFinished.
        // Tasks added after an error or a stop wait for a later load to finish.
        if (mStatus == STATUS_LOADED) {
            runnable.run();
        } else {
            synchronized (mPageLoadFinishTasks) {
                mPageLoadFinishTasks.add(runnable);
            }
        }
    }

    @Override
    public FragmentActivity getActivity() {
        // The cast needs a view created with a FragmentActivity context; any other context throws.
        return (FragmentActivity) getContext();
    }

    public void setWebApiInterceptor(WebApiInterceptor webApiInterceptor) {
        mWebApiInterceptor = webApiInterceptor;
    }

    public void setActivityStarter(ActivityStarter starter) {
        mActivityStarter = starter;
    }

    public boolean onBackPressed(final Runnable originBack) {
        // The result from the JS interface is returned at once, and the callback acts later. If
        // the page reports the back press unhandled, history back is tried before originBack. With
        // no interface, this returns false and nothing runs.
        if (mJSInterface == null) return false;
        return mJSInterface.sendJsMessageImmediate(Constants.METHOD_BACK, new EvalCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean handled) {
                if (! handled){
                    if (canGoBack()){
                        goBack();
                    } else {
                        originBack.run();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Resume and pause are mirrored: the interface hears resume after the view and pause
        // before it.
        super.onResume();
        if (mJSInterface != null){
            mJSInterface.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mJSInterface != null){
            mJSInterface.onPause();
        }
        super.onPause();
    }

    @Override
    public void destroy() {
        // The interface is destroyed before the view it wraps.
        if (mJSInterface != null){
            mJSInterface.destroy();
        }
        super.destroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        if (mJSInterface != null){
            mJSInterface.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onChanged(@NotNull WebMessage webMessage) {
        if (mJSInterface != null){
            mJSInterface.sendWebMessage(webMessage);
        }
    }

    public void observeWebMessage(LifecycleOwner lifecycleOwner){
        LiveDataBus.get().with(WebMessage.class).observe(lifecycleOwner, this);
        // One observer serves both the login and the logout events. It reads UserManager's current
        // state, so it sends login with the user JSON or logout, whichever event fired.
        mLoginObserver = new Observer<Message>() {
            @Override
            public void onChanged(@Nullable Message message) {
                if (mJSInterface != null){
                    if (UserManager.isLogin()){
                        mJSInterface.sendJsMessageImmediate(Constants.MSG_LOGIN, UserManager.getInstance().getUserJSON(), null);
                    } else {
                        mJSInterface.sendJsMessageImmediate(Constants.MSG_LOGOUT, null);
                    }
                }
            }
        };

        // Both events are bound to lifecycleOwner, the same owner passed for the WebMessage bus.
        UserManager.getInstance().observeLogin(lifecycleOwner, mLoginObserver);
        UserManager.getInstance().observeLogout(lifecycleOwner, mLoginObserver);
    }

}
