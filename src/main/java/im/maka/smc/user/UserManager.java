/*
 * Holds the signed-in user in memory and persists it to preferences as DES-encrypted JSON under
 * the key "user", restoring it once when the singleton is built. saveUser merges new data into the
 * current user and writes it back. clearUser and logout erase the user and post on the logout
 * channel of LiveDataBus, and notifyLogined posts on the login channel; ReactConfig is told about
 * both. Logged-in state comes only from the in-memory user having both an id and a token.
 */
package im.maka.smc.user;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import im.maka.smc.app.AppConfig;
import im.maka.smc.app.UmengUtil;
import im.maka.smc.reactnative.ReactConfig;
import im.maka.smc.utils.LiveDataBus;
import im.maka.smc.utils.PreferenceUtil;
import im.maka.smc.utils.RxSchedulers;
import im.maka.smc.utils.gson.GsonUtil;
import im.maka.smc.utils.http.HttpApi;
import im.maka.smc.utils.http.HttpObserver;
import im.maka.smc.utils.secret.DESUtil;
import im.maka.smc.web.WebViewCookie;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    private static final String MSG_LOGOUT = "logout";
    private static final String MSG_LOGIN = "login";
    private static final String ENC_KEY = "!@#User!";
    private static final String TAG = "UserManager";
    /**
     * The one in-memory copy of the user, where null means logged out; all getters read it and
     * saveUser, mockUser and clearUser replace or merge it.
     */
    private User mUser;

    /**
     * Interface fields are implicitly static final, so INSTANCE is created once, by class
     * initialization, the first time getInstance touches it.
     */
    interface SingletonHolder {
        UserManager INSTANCE = new UserManager();
    }

    public static UserManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Decryption or JSON failures are printed and leave mUser null, so the app simply starts
     * logged out.
     */
    private UserManager() {
        String encrypted = PreferenceUtil.getValue(AppConfig.INSTANCE.getContext(), "user", null);
        if (encrypted != null) {
            try {
                String json = DESUtil.decrypt(encrypted, ENC_KEY);
                User user = GsonUtil.getDefault().fromJson(json, User.class);
                if (user != null) {
                    mUser = user;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both id and token must be non-null; a user restored without a token still counts as logged
     * out.
     */
    public static boolean isLogin() {
        return UserManager.getInstance().getUserId() != null && UserManager.getInstance().getToken() != null;
    }

    /**
     * Converts through a Gson string into an org.json object; returns null when no user is held or
     * the string cannot be parsed.
     */
    public JSONObject getUserJSON() {
        if (mUser == null) {
            return null;
        }
        String json = GsonUtil.getDefault().toJson(mUser);
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void observeLogout(LifecycleOwner owner, Observer<Message> observer) {
        LiveDataBus.get().with(MSG_LOGOUT).observe(owner, observer);
    }

    @Nullable
    public String getUserId() {
        return mUser == null ? null : mUser.getId();
    }

    @Nullable
    public String getToken() {
        return mUser == null ? null : mUser.getToken();
    }

    public User getUser() {
        return mUser;
    }

    private void setUser(User user) {
        if (user == null) {
            clearUser();
        } else {
            saveUser(user);
        }
    }

    /**
     * Login success
     */
    public void notifyLogined(User user) {
        // Only broadcasts the login: it re-initializes WebView cookies, posts the user on the
        // login channel and notifies React; storing the user is left to saveUser.
        Message message = Message.obtain();
        message.obj = user;
        WebViewCookie.initCookie(AppConfig.INSTANCE.getContext());
        LiveDataBus.get().with(MSG_LOGIN).postValue(message);

        ReactConfig.getInstance().sendUserLoginEvent();
    }

    public void observeLogin(@NonNull LifecycleOwner owner, @NonNull Observer<Message> observer) {
        LiveDataBus.get().with(MSG_LOGIN).observe(owner, observer);
    }

    /**
     * With no current user the argument is adopted as is; otherwise only its non-null fields
     * overwrite the current one. The merged mUser, not the argument, is serialized, encrypted and
     * stored, and the log records the encryption time in milliseconds.
     */
    public void saveUser(User user) {
        if (mUser == null) {
            mUser = user;
        } else {
            updateUser(user);
        }
        String json = GsonUtil.getDefault().toJson(mUser);
        long time = SystemClock.elapsedRealtime();
        String encrypted = DESUtil.encrypt(json, ENC_KEY);
        Log.i(TAG, "saveUser,encrypt time=" + (SystemClock.elapsedRealtime() - time));
        PreferenceUtil.setValue(AppConfig.INSTANCE.getContext(), "user", encrypted);
    }

    /**
     * Replaces the in-memory user only: nothing is persisted and no login event is posted, so the
     * stored copy is untouched.
     */
    public void mockUser(User user) {
        mUser = user;
    }

    /**
     * Copies every non-null field of the given user onto the current user.
     */
    private void updateUser(User user) {
        if (mUser == null || user == null) return;
        // Walks User's declared fields by reflection, so fields added to User are picked up
        // without changes here. A null value never clears the current field, while primitive
        // fields box to non-null values and are therefore always overwritten.
        Field[] fields = User.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object object = field.get(user);
                if (object != null) {
                    field.set(mUser, object);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The message captures the old user before mUser is nulled, so logout observers still receive
     * who logged out; passing null to setValue removes the stored key.
     */
    public void clearUser() {
        PreferenceUtil.setValue(AppConfig.INSTANCE.getContext(), "user", null);
        Message message = Message.obtain();
        message.obj = mUser;
        LiveDataBus.get().with(MSG_LOGOUT).postValue(message);
        ReactConfig.getInstance().sendUserLogoutEvent();
        mUser = null;
    }

    /**
     * invoke logout
     */
    public void logout() {
        // The user is captured locally because clearUser nulls mUser; the server logout needs that
        // id and is skipped when nobody was logged in.
        WebViewCookie.clearCookies(AppConfig.INSTANCE.getContext());
        User user = mUser;
        // Aliases are deleted while the user id is still known; after clearUser it is gone.
        UmengUtil.deletePushAlias();
        clearUser();
        if (user == null) return;
        HttpApi.get(UserApi.class)
                .logout(user.getId())
                .compose(RxSchedulers.applyObservableDoSubscribe())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        UmengUtil.deletePushAlias();
                    }
                })
                .subscribe(new HttpObserver<Object>() {
                    @Override
                    public void next(Object o) {
                        // The user was already cleared before the request.
                    }

                    // A failed server logout does not restore the user; it only retries the alias
                    // deletion and swallows anything it throws.
                    @Override
                    public void error(@NotNull Throwable e) {
                        try {
                            UmengUtil.deletePushAlias();
                        } catch (Throwable e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void completed() {

                    }

                    @Override
                    public void subscribe(@NotNull Disposable d) {

                    }
                });
    }
}
