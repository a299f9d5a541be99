/*
 * Handles the page's "open" call by reading url, title and target from data, then opening the link
 * in the container or in an outside browsable activity.
 */
package im.maka.webview.api;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class OpenLinkApi extends BaseWebViewApi {

    @Override
    public String invoke(String id, JSONObject data) {
        // A missing data object is not an error, because an empty result means no callback is
        // sent.
        if (data == null) {
            return "";
        }
        WebViewJSInterface jsInterface = getJSInterface();
        if (jsInterface == null) {
            return "-1";
        }
        WebViewContainer container = jsInterface.getContainer();
        if (container == null) {
            return "-2";
        }
        String url = data.optString("url");
        String title = data.optString("title");
        // Target defaults to "blank"; an unknown target opens nothing and still falls through to
        // the null success result.
        String target = data.optString("target", "blank");

        switch (target) {
            case "blank":
                container.openUrl(url, title, true);
                break;
            case "self":
                container.openUrl(url, title, false);
                break;
            case "outside":
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                container.getActivity().startActivity(intent);
                break;
        }

        return null;
    }

    @Override
    public String getName() {
        return "open";
    }
}
