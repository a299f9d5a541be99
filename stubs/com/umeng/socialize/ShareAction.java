// Stand-in for Umeng share (not served): share answers onResult when the platform's app is
// installed (and keeps the share, readable through getShared), else onError. Answers come on the
// main thread, as after the platform's app.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareAction {

    private static final List<ShareAction> shared = Collections.synchronizedList(new ArrayList<>());

    private final Activity activity;
    private UMWeb media;
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        this.media = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public UMWeb getMedia() {
        return media;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    /** The shares that went through, oldest first. */
    public static List<ShareAction> getShared() {
        synchronized (shared) {
            return new ArrayList<>(shared);
        }
    }

    /**
     * No platform app is opened here, unlike Umeng's ShareAction. The answer is posted straight to
     * the main thread.
     */
    public void share() {
        final SHARE_MEDIA platform = this.platform;
        final UMShareListener callback = this.callback;
        if (callback != null) {
            callback.onStart(platform);
        }
        final Throwable error;
        if (platform == null || media == null) {
            error = new IllegalArgumentException("nothing to share or no platform");
        } else if (!UMShareAPI.isInstalled(activity, platform)) {
            error = new IllegalStateException(platform + " app is not installed");
        } else {
            error = null;
            shared.add(this);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (error != null) {
                    callback.onError(platform, error);
                } else {
                    callback.onResult(platform);
                }
            });
        }
    }
}
