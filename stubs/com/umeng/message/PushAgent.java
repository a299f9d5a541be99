// Stand-in for Umeng push (not runnable here: it needs Android-only native libraries and Umeng's
// servers). It registers the device with a token it makes (kept in SharedPreferences), keeps the
// aliases per type and the notification click handler, which the push service's part calls.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.commonsdk.UMConfigure;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Set<String>> aliases = new HashMap<>();
    private UmengNotificationClickHandler notificationClickHandler;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** One per application (a new application, as in a new test, gets a fresh agent). */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    /**
     * Answers on the main thread: onFailure when UMConfigure.init has not run, else onSuccess with
     * this device's token (made on first registration and kept).
     */
    public void register(final IUmengRegisterCallback callback) {
        if (!UMConfigure.getInitStatus()) {
            handler.post(() -> callback.onFailure("-1", "UMConfigure.init was not called"));
            return;
        }
        String token = getRegistrationId();
        if (TextUtils.isEmpty(token)) {
            token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.currentTimeMillis());
            prefs().edit().putString("device_token", token).apply();
        }
        final String deviceToken = token;
        handler.post(() -> callback.onSuccess(deviceToken));
    }

    /** The device token, empty before registration. */
    public String getRegistrationId() {
        return prefs().getString("device_token", "");
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        this.notificationClickHandler = handler;
    }

    /** For the push service's part: the handler a click on a notification goes to. */
    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    /** No notifications are shown here (the push service is out of reach): nothing to mute. */
    public void setMuteDurationSeconds(int seconds) {
    }

    /** No notifications are shown here (the push service is out of reach): nothing to limit. */
    public void setDisplayNotificationNumber(int number) {
    }

    /** Launch statistics go to Umeng's servers, which are out of reach: nothing to keep. */
    public void onAppStart() {
    }

    /** Binds alias to this device under type; fails before registration or without alias/type. */
    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        final boolean success;
        final String message;
        if (TextUtils.isEmpty(getRegistrationId())) {
            success = false;
            message = "device is not registered";
        } else if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(type)) {
            success = false;
            message = "alias and type must not be empty";
        } else {
            synchronized (aliases) {
                Set<String> set = aliases.get(type);
                if (set == null) {
                    set = new LinkedHashSet<>();
                    aliases.put(type, set);
                }
                set.add(alias);
            }
            success = true;
            message = "alias added";
        }
        answer(callback, success, message);
    }

    /** Unbinds alias from type; fails when it was not bound. */
    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        boolean removed;
        synchronized (aliases) {
            Set<String> set = aliases.get(type);
            removed = set != null && set.remove(alias);
            if (set != null && set.isEmpty()) {
                aliases.remove(type);
            }
        }
        answer(callback, removed, removed ? "alias deleted" : "alias was not bound");
    }

    /** The aliases bound under type. */
    public Set<String> getAliases(String type) {
        synchronized (aliases) {
            Set<String> set = aliases.get(type);
            return set == null ? Collections.<String>emptySet() : new LinkedHashSet<>(set);
        }
    }

    private void answer(final UTrack.ICallBack callback, final boolean success, final String message) {
        if (callback != null) {
            handler.post(() -> callback.onMessage(success, message));
        }
    }
}
