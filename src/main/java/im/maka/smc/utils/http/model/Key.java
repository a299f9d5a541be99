/*
 * String constants naming request and response fields; KEY_FROM_TYPE is "from" and KEY_CHANNEL is
 * "market".
 */
package im.maka.smc.utils.http.model;

public interface Key {

    String KEY_CODE = "code";
    String KEY_TOKEN = "token";
    String KEY_DATA = "data";
    String KEY_MESSAGE = "message";
    String KEY_USERNAME = "username";
    String KEY_FROM_TYPE = "from";
    String KEY_URL = "url";
    String KEY_TYPE = "type";
    String KEY_CHANNEL = "market";
    String KEY_UID = "uid";
}
