// Stand-in for Umeng's common SDK (UMConfigure): the real one reports to Umeng's servers, which
// are out of reach here. It keeps whether init was given an app key, which push registration needs.
package com.umeng.commonsdk;

import android.content.Context;
import android.text.TextUtils;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static volatile boolean initialised;

    /** Nothing here logs on Umeng's behalf, so there is nothing to switch. */
    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * Without a context or an app key nothing is set up, as with the real SDK.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        if (context == null || TextUtils.isEmpty(appKey)) {
            return;
        }
        initialised = true;
    }

    public static boolean getInitStatus() {
        return initialised;
    }
}
