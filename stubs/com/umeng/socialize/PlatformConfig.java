// Stand-in for Umeng share/sign-in (not served): keeps each platform's app id; a platform without
// one cannot sign in.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {

    private static final Map<SHARE_MEDIA, String> appIds = new EnumMap<>(SHARE_MEDIA.class);

    /**
     * The secret is dropped here. Umeng's PlatformConfig keeps it with the app id.
     */
    public static void setWeixin(String appId, String appSecret) {
        set(appId, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        set(appKey, SHARE_MEDIA.SINA);
    }

    public static void setQQZone(String appId, String appKey) {
        set(appId, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
    }

    private static synchronized void set(String appId, SHARE_MEDIA... platforms) {
        for (SHARE_MEDIA platform : platforms) {
            appIds.put(platform, appId);
        }
    }

    static synchronized boolean isConfigured(SHARE_MEDIA platform) {
        String id = appIds.get(platform);
        return id != null && !id.isEmpty();
    }
}
