/*
 * Mutable string holder; sendWebMessage inserts its data unquoted, so it must already be a valid
 * script expression.
 */
package im.maka.webview.api;

public class WebMessage {
    private String mData;

    public WebMessage(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }
}
