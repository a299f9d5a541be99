/*
 * Connects the app to Umeng analytics, push and social sharing through static methods only. init
 * configures Umeng, registers the device for push and installs the notification click handler,
 * while initShare sets the share platform credentials. When registration returns a device token,
 * the alias step is posted to the main thread. addPushAlias links pushes to the logged-in user id
 * under ALIAS_TYPE_MAKA, and deletePushAlias removes that alias together with an older
 * ALIAS_TYPE_UID alias. Tapping a custom-action notification sends its data string to React Native
 * as a "pushMessage" event, and also opens the SMC page when the app is not in the foreground.
 */
package im.maka.smc.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.garlanex.app.reactnative.ReactPageActivity;
import com.mcxiaoke.packer.helper.PackerNg;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.PlatformConfig;

import java.util.List;

import im.maka.smc.reactnative.ReactConfig;
import im.maka.smc.user.UserManager;
import im.maka.utils.log.Lg;

public class UmengUtil {

    private static final String TAG = "PushUtil";
    /**
     * Alias type that is both added and deleted; ALIAS_TYPE_UID below is only ever deleted,
     * through deleteOldAlias.
     */
    private static final String ALIAS_TYPE_MAKA = "MAKA_SMC";
    private static final String ALIAS_TYPE_UID = "im.maka.smc.uid";

    private static final String UMENG_KEY = "YOUR_UMENG_APP_KEY"; //Umeng AppKey
    private static final String UMENG_SECRET = "YOUR_UMENG_MESSAGE_SECRET"; //Message Secret
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String WX_SEC_KEY = "YOUR_WX_APP_SECRET";
    private static final String SINA_APP_ID = "YOUR_SINA_APP_ID";
    private static final String SINA_APP_SEC = "YOUR_SINA_APP_SECRET";
    private static final String SINA_CALLBACK = "http://sns.whalecloud.com";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String QQ_APP_SEC = "YOUR_QQ_APP_SECRET";


    /**
     * Umeng 本身
     */
    public static void init(final Context context) {
        //Umeng配置
        UMConfigure.setLogEnabled(false);// 关闭日志
        // The channel comes from PackerNg, and "DEBUG" is the default argument used when no market
        // can be read.
        UMConfigure.init(context, UMENG_KEY, PackerNg.getMarket(context, "DEBUG"),
                UMConfigure.DEVICE_TYPE_PHONE, UMENG_SECRET);

        PushAgent pushAgent = PushAgent.getInstance(context);
        // Registration finishes asynchronously, so the alias can only be set once this callback
        // delivers the device token.
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(final String deviceToken) {
                //注册成功会返回device token
                Log.i(TAG, "----device token = " + deviceToken);

                //在主线程设置alias
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // addPushAlias returns early when no user is logged in, so an alias is
                        // added here only if a login already exists when the token arrives.
                        addPushAlias();
                    }
                });
            }

            @Override
            public void onFailure(String s, String s1) {

            }
        });

        //设置收到通知后的处理类
        pushAgent.setNotificationClickHandler(new NotificationClickHandler());

        pushAgent.setMuteDurationSeconds(1); // 静音1秒

        //设置显示保留通知条数
        pushAgent.setDisplayNotificationNumber(0);
    }

    /**
     * share
     */
    public static void initShare(Context context) {
        //每种平台单独设置
        PlatformConfig.setWeixin(WX_APP_ID, WX_SEC_KEY);
        PlatformConfig.setSinaWeibo(SINA_APP_ID, SINA_APP_SEC, SINA_CALLBACK);
        PlatformConfig.setQQZone(QQ_APP_ID, QQ_APP_SEC);
    }

    /**
     * 统计应用启动
     *
     * @param context 上下文
     */
    public static void onActivityCreate(Context context) {
        PushAgent.getInstance(context).onAppStart();
    }


    /**
     * 添加推送别名
     */
    public static void addPushAlias() {
        // The alias is the user id from UserManager, so without a logged-in user there is nothing
        // to bind.
        if (!UserManager.isLogin()) {
            return;
        }
        PushAgent pushAgent = PushAgent.getInstance(AppConfig.INSTANCE.getContext());
        pushAgent.addAlias(UserManager.getInstance().getUserId(), ALIAS_TYPE_MAKA, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String s) {
                Log.i(TAG, "user login success, add alias is success = " + isSuccess + " , message = " + s);
            }
        });
    }

    /**
     * 删除推送别名
     */
    public static void deletePushAlias() {
        // The user id is read from UserManager, so this must run before the login state is
        // cleared; after logout it deletes nothing.
        if (!UserManager.isLogin()) {
            return;
        }
        // 删除旧的别名 ALIAS_TYPE_UID
        deleteOldAlias();

        PushAgent pushAgent = PushAgent.getInstance(AppConfig.INSTANCE.getContext());
        pushAgent.deleteAlias(UserManager.getInstance().getUserId(), ALIAS_TYPE_MAKA, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String s) {
                Log.i(TAG, "delete alias(MAKA) is success = " + isSuccess + " , message = " + s);
            }
        });
    }

    /**
     * Has no login check of its own and relies on deletePushAlias having made one.
     */
    private static void deleteOldAlias() {
        PushAgent pushAgent = PushAgent.getInstance(AppConfig.INSTANCE.getContext());
        pushAgent.deleteAlias(UserManager.getInstance().getUserId(), ALIAS_TYPE_UID, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String s) {
                Log.i(TAG, "delete alias(com.garlanex.app.uid) is success = " + isSuccess + " , message = " + s);
            }
        });
    }


    //自定义消息的点击行为
    private static class NotificationClickHandler extends UmengNotificationClickHandler {

        @Override
        public void dealWithCustomAction(Context context, UMessage message) {
            super.dealWithCustomAction(context, message);
            Log.d(TAG, "dealWithCustomAction, message custom = "
                    + message.custom + ", extra = " + message.extra);

            // The extra map's "data" entry wins when it is non-empty. For example, custom "a" with
            // extra {data:"b"} gives "b", while extra {data:""} or a null extra keeps "a".
            String data = message.custom;
            if (message.extra != null
                    && !TextUtils.isEmpty(message.extra.get("data"))) {
                // android 只获取 extra 值（data字段）
                data = message.extra.get("data");
            }

            //自定义消息的动作: 前台时发送事件，否则打开页面
            try {
                WritableMap md = Arguments.createMap();
                md.putString("data", data);
                // In the background the event is sent or the app is launched, and the SMC page is
                // opened as well. In the foreground only the event is sent.
                if (!isForeground(context)) {
                    ReactConfig
                            .getInstance()
                            .sendEventOrLaunch(context, "pushMessage", md);
                    ReactPageActivity.open(context, "SMC", null);
                }
                else {
                    ReactConfig
                            .getInstance()
                            .sendEvent("pushMessage", md);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Lg.e(TAG, "NotificationClickHandler：dealWithCustomAction", e);
            }
        }

        @Override
        public void handleMessage(Context context, UMessage message) {
            // Keeps the default handling and only adds a debug log.
            super.handleMessage(context, message);
            Log.d(TAG, "handleMessage, message = " + message);
        }

        //判断App是否运行在前台
        private boolean isForeground(Context context) {
            // Returns false for a null context, a null process list, or when no process name
            // matches the package. Only the first matching process is checked: importance equal to
            // IMPORTANCE_FOREGROUND gives true, and any other importance gives false.
            if (context != null) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // The app's own process decides: foreground when its importance is foreground.
                List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
                if (list == null) {
                    return false;
                }
                for (ActivityManager.RunningAppProcessInfo process : list) {
                    if (context.getPackageName().equals(process.processName)) {
                        return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    }
                }
            }
            return false;
        }
    }
}
