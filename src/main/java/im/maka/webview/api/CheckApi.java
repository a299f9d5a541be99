/*
 * Registered as "checkApi", it does nothing; its empty result makes the dispatcher send no
 * callback.
 */
package im.maka.webview.api;

import org.json.JSONObject;

public class CheckApi extends BaseWebViewApi {
    @Override
    public String getName() {
        return "checkApi";
    }

    @Override
    public String invoke(String id, JSONObject data) {
        return "";
    }
}
