// Stand-in for Umeng share/sign-in (not served). isInstall asks the package manager for the
// platform's app; sign-in answers only with the account a test's own call set for that platform
// (setPlatformAccount), else onError. Answers come on the main thread, as after the platform's app.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    private static UMShareAPI instance;
    private static final Map<SHARE_MEDIA, Map<String, String>> accounts = new EnumMap<>(SHARE_MEDIA.class);

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UMShareConfig shareConfig = new UMShareConfig();

    private UMShareAPI(Context context) {
        this.context = context;
    }

    /** One per application (a new application, as in a new test, gets a fresh one). */
    public static synchronized UMShareAPI get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new UMShareAPI(app);
        }
        return instance;
    }

    /**
     * The account the platform's app is signed in with (e.g. "unionid", "nickname", "thumb"); null
     * signs it out.
     */
    public static void setPlatformAccount(SHARE_MEDIA platform, Map<String, String> account) {
        synchronized (accounts) {
            if (account == null) {
                accounts.remove(platform);
            } else {
                accounts.put(platform, new HashMap<>(account));
            }
        }
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return isInstalled(activity, platform);
    }

    static boolean isInstalled(Context context, SHARE_MEDIA platform) {
        if (context == null || platform == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(platform.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setShareConfig(UMShareConfig config) {
        if (config != null) {
            shareConfig = config;
        }
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final int action = UMAuthListener.ACTION_GET_PROFILE;
        listener.onStart(platform);
        final Throwable error;
        Map<String, String> account = null;
        if (!PlatformConfig.isConfigured(platform)) {
            error = new IllegalStateException("no app id set in PlatformConfig for " + platform);
        } else if (!isInstalled(activity, platform)) {
            error = new IllegalStateException(platform + " app is not installed");
        } else {
            synchronized (accounts) {
                account = accounts.get(platform);
            }
            error = account == null ? new IllegalStateException("no account signed in on " + platform) : null;
        }
        if (error != null) {
            handler.post(() -> listener.onError(platform, action, error));
        } else {
            final Map<String, String> data = new HashMap<>(account);
            handler.post(() -> listener.onComplete(platform, action, data));
        }
    }

    /** Nothing of the authorisation is kept here, so there is nothing to fail. */
    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        handler.post(() -> listener.onComplete(platform, UMAuthListener.ACTION_DELETE, new HashMap<>()));
    }

    /** The real SDK takes the platform app's reply here; this one answers without a round trip. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
