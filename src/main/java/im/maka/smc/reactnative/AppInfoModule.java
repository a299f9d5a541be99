/*
 * Exposes app functions to React Native JavaScript under the module name "AppInfo": version
 * constants, the login session, navigation, opening URLs, sharing, page broadcasts, toasts, saving
 * images and a mock user. Results go back through Promises. Calls that need an activity use
 * ReactConfig's current activity and either fall back to the application context or reject. Image
 * saves run on an io thread. Their subscriptions are kept in a CompositeDisposable, which is
 * cleared when the catalyst instance is destroyed.
 */
package im.maka.smc.reactnative;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.garlanex.app.reactnative.ReactPageActivity;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import im.maka.smc.app.AppConfig;
import im.maka.smc.login.LoginActivity;
import im.maka.smc.share.ShareUtil;
import im.maka.smc.user.User;
import im.maka.smc.user.UserManager;
import im.maka.smc.utils.ImageUtils;
import im.maka.smc.utils.LiveDataBus;
import im.maka.smc.utils.SystemUtil;
import im.maka.smc.utils.ToastUtil;
import im.maka.smc.utils.gson.GsonUtil;
import im.maka.smc.web.WebUrl;
import im.maka.smc.web.api.SaveImageApi;
import im.maka.webview.api.WebMessage;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class AppInfoModule extends BaseJavaModule {

    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // JS reads these as constants under the keys package, versionCode and version.
        Map<String, Object> map = new HashMap<>();
        Context context = AppConfig.INSTANCE.getContext();
        map.put("package", context.getPackageName());
        map.put("versionCode", SystemUtil.getVersionCode(context));
        map.put("version", SystemUtil.getVersionName(context));
        return map;
    }

    @ReactMethod
    public void getUserInfo(Promise promise) {
        // Resolves with uid and token when logged in, otherwise rejects with code "-1".
        if (UserManager.isLogin()) {
            WritableNativeMap map = new WritableNativeMap();
            map.putString("uid", UserManager.getInstance().getUserId());
            map.putString("token", UserManager.getInstance().getToken());
            promise.resolve(map);
        } else {
            promise.reject("-1", "not login");
        }
    }

    @ReactMethod
    public void back() {
        // Finishes the current activity, or does nothing if there is none.
        Activity activity = ReactConfig.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.finish();
    }

    @ReactMethod
    public void login() {
        LoginActivity.open(AppConfig.INSTANCE.getContext());
    }

    @ReactMethod
    public void logout() {
        UserManager.getInstance().logout();
    }

    @ReactMethod
    public void openPage(String pageName, ReadableMap readableMap) {
        // Every value is stored with String.valueOf, so a JS number 1, which arrives as a Double,
        // becomes "1.0", and null becomes "null".
        HashMap<String, Object> params = readableMap.toHashMap();
        Bundle args = new Bundle();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            args.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }

        // Falls back to the application context when no activity is current.
        Context context = ReactConfig.getInstance().getCurrentActivity();
        if (context == null) {
            context = AppConfig.INSTANCE.getContext();
        }
        ReactPageActivity.open(context, pageName, args);
    }

    @ReactMethod
    public void openUrl(ReadableMap readableMap, Promise promise) {
        HashMap<String, Object> params = readableMap.toHashMap();
        JSONObject object = new JSONObject(params);
        String url = object.optString("url");
        // The target defaults to "blank". "blank", "self" and any unknown target all open the
        // in-app web page, and only "outside" hands the URL to an external browser.
        String target = object.optString("target", "blank");
        String title = object.optString("title");

        Context context = AppConfig.INSTANCE.getContext();
        switch (target) {
            case "blank":
                WebUrl.INSTANCE.open(context, url, null);
                break;
            case "self":
                WebUrl.INSTANCE.open(context, url, null);
                break;
            case "outside":
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The context is the application: a new task is needed to start an activity from it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            default:
                WebUrl.INSTANCE.open(context, url, null);
                break;
        }
        // Resolves true once the page has been started. It does not wait for the page to load.
        promise.resolve(true);
    }

    @ReactMethod
    public void shareUrl(ReadableMap readableMap, Promise promise) {
        Activity activity = ReactConfig.getInstance().getCurrentActivity();
        if (activity == null) {
            promise.reject("1", "no activity");
            return;
        }
        HashMap<String, Object> params = readableMap.toHashMap();
        JSONObject object = new JSONObject(params);
        String url = object.optString("url");
        // The platform defaults to "weixin_friend". Rejection with code "1" happens only before
        // sharing starts, when there is no activity or no url.
        String platform = object.optString("platform", "weixin_friend");
        String thumb = object.optString("thumb");
        String title = object.optString("title");
        String content = object.optString("content");

        if (TextUtils.isEmpty(url)) {
            promise.reject("1", "缺少参数url");
            return;
        }

        UMShareListener listener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                // Success, error and cancel all resolve, not reject, with a "result" field that JS
                // must check.
                WritableNativeMap map = new WritableNativeMap();
                map.putString("result", "success");
                promise.resolve(map);
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                WritableNativeMap map = new WritableNativeMap();
                map.putString("result", "error");
                promise.resolve(map);
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                WritableNativeMap map = new WritableNativeMap();
                map.putString("result", "cancel");
                promise.resolve(map);
            }
        };
        ShareUtil.INSTANCE.shareUrl(activity, platform, url, title, content, thumb, listener);
    }

    @ReactMethod
    public void sendWebBroadcast(String json) {
        // Wraps the JSON string in a WebMessage and posts it on the LiveDataBus channel keyed by
        // WebMessage.
        WebMessage message = new WebMessage(json);
        LiveDataBus.get().with(WebMessage.class).postValue(message);
    }

    @ReactMethod
    public void toast(int type, String message) {
        // Type 0 shows nothing, 1 shows success, -1 shows failure, and any other value shows a
        // normal message.
        switch (type) {
            case 0:
                break;
            case 1:
                ToastUtil.INSTANCE.showSuccess(message);
                break;
            case -1:
                ToastUtil.INSTANCE.showFailMessage(message);
                break;
            default:
                ToastUtil.INSTANCE.showNormalMessage(message);
                break;
        }
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name.
        return "AppInfo";
    }

    @Override
    public boolean hasConstants() {
        return true;
    }

    @ReactMethod
    public void saveImage(ReadableMap map, Promise promise) {
        // Either url or base64 is enough. If both are missing, or loadBitmap returns null, the
        // promise is rejected with code "1".
        String url = null;
        String base64 = null;
        if (map.hasKey("url")) {
            url = map.getString("url");
        }
        if (map.hasKey("base64")) {
            base64 = map.getString("base64");
        }
        if (url == null && base64 == null) {
            promise.reject("1", "缺少图片数据");
            return;
        }

        // An open activity is required with code "2", although the gallery save itself uses the
        // application context.
        if (ReactConfig.getInstance().getCurrentActivity() == null) {
            promise.reject("2", "没有打开的窗口");
            return;
        }

        Observable<Bitmap> observable = SaveImageApi.loadBitmap(url, base64);
        if (observable != null) {
            observable.map(new Function<Bitmap, File>() {
                @Override
                public File apply(Bitmap bitmap) throws Exception {
                    // Runs on the io thread because of subscribeOn. The resolve or reject
                    // callbacks then run on the main thread.
                    return ImageUtils.INSTANCE.saveImageToGallery(AppConfig.INSTANCE.getContext(), bitmap);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<File>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    // Tracked so that destroying the catalyst instance disposes any save still in
                    // flight.
                    mCompositeDisposable.add(disposable);
                }

                @Override
                public void onNext(File file) {
                    promise.resolve(file.getAbsolutePath());
                }

                @Override
                public void onError(Throwable throwable) {
                    promise.reject("-1", throwable.getLocalizedMessage());
                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            promise.reject("1", "缺少图片数据");
        }

    }

    @ReactMethod
    public void mockUser(String json) {
        try {
            // A parse failure is only printed. JS gets no result either way.
            User user = GsonUtil.getDefault().fromJson(json, User.class);
            UserManager.getInstance().mockUser(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // clear disposes all tracked subscriptions, and the container stays usable.
        mCompositeDisposable.clear();
    }
}
