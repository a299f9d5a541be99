/*
 * Host contract the bridge relies on: it evaluates script in the page, opens URLs, exposes the
 * activity and its load status, and may claim API calls before they are dispatched.
 */
package im.maka.webview.api;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;

public interface WebViewContainer {

    /**
     * getStatus returns one of these; only STATUS_LOADED lets sendJsMessageImmediate deliver a
     * message.
     */
    int STATUS_PENDING = 0;
    int STATUS_LOADING = 1;
    int STATUS_LOADED = 2;
    int STATUS_ERROR = 3;
    int STATUS_CANCELED = 4;

    int getStatus();

    FragmentActivity getActivity();

    void openUrl(String url, @Nullable String title, boolean cached);

    /**
     * @param javaScript evaled script string
     * @param callback pass {@code null} if not care about result.
     *
     */
    void eval(String javaScript, @Nullable EvalCallback<String> callback);

    void addFinishingTask(Runnable runnable);

    /**
     * Returning true makes invoke skip the registered API, return null and send no callback.
     */
    boolean onInterceptApi(String name, String id, JSONObject data);

    ActivityStarter getActivityStarter();

    interface EvalCallback<T> {
        void onReceiveValue(T value);
    }

    interface ActivityStarter {
        void startActivityForResult(Intent intent, int requestCode);
    }
}
