/*
 * String names for bridge methods and login messages that X5WebView matches or sends to page
 * scripts.
 */
package im.maka.smc.web;

public interface Constants {

    String METHOD_SEND_WEB_MSG = "sendWebMessage";
    String METHOD_BACK = "back";
    String METHOD_CLOSE = "close";
    String METHOD_DISABLE_REFRESH = "disableRefresh";
    String METHOD_CONFIG_TITLE_BAR = "configTitleBar";

    String MSG_LOGIN = "login";
    String MSG_LOGOUT = "logout";
}
