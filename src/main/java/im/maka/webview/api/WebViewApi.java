package im.maka.webview.api;

import android.content.Intent;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * <pre>example:
 *     {
 *         "name", "showContent",
 *         "id, "showContent_1489996782607",
 *         "data":{ ... }
 *     }
 * </pre>
 */

public interface WebViewApi {

    /**
     * return null if valid, @NotNull otherwise.
     */
    @Nullable
    String invoke(String id, JSONObject data);

    String getName();

    void onRegister(WebViewJSInterface impl);

    void onUnregister();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
