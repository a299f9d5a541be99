/*
 * Hosts the app's single React Native instance: it builds the ReactInstanceManager, keeps bundle
 * files under the app's files/rn directory in step with a remote JSON manifest, and passes events
 * and page launch parameters to JS. Background work runs on a lazily started "rn-config"
 * HandlerThread through postDelay, while main-thread work goes through mMainHandler. Work that
 * needs a React context is parked in mReactContextCreatedActions and posted once the manager
 * reports a context. Events aimed at JS are parked in pendingEvents and flushed by delayed
 * main-thread runs. postDelay drops work until getReactInstanceManager, for example through
 * preInit, has built the manager.
 */
package im.maka.smc.reactnative;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.beefe.picker.PickerViewPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.shell.MainReactPackage;
import com.microsoft.codepush.react.CodePush;
import com.tencent.bugly.crashreport.CrashReport;

import im.maka.smc.app.AppConfig;
import im.maka.smc.user.UserManager;
import im.maka.smc.utils.PreferenceUtil;
import im.maka.smc.utils.SystemUtil;
import im.maka.smc.utils.http.HttpApi;
import im.maka.smc.utils.secret.MD5Util;
import im.maka.utils.file.IOUtils;
import im.maka.utils.log.Lg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReactConfig extends ReactNativeHost {

    private static final boolean DEBUG_BUILD = false;

    private static final String TAG = "ReactConfig";

    /**
     * Name of the JSON manifest that checkUpdate fetches, appended to REMOTE_BUNDLE_PATH;
     * downloadBundleFile builds bundle URLs from the same prefix.
     */
    public static final String ASSETS_PATH = "assets.android.json";

    public static final String REMOTE_BUNDLE_PATH = "";

    private static final String[] PRELOAD_BUNDLES = new String[]{
    };

    private static final boolean SPLIT_BUNDLE_MODE = false;

    /**
     * Receives the back press that JS leaves unhandled; while it is null the handler below drops
     * the press.
     */
    private DefaultHardwareBackBtnHandler mOnBackPressed;

    public void setOnBackPressed(DefaultHardwareBackBtnHandler onBackPressed) {
        mOnBackPressed = onBackPressed;
    }

    /**
     * Given to the instance manager at build time, it forwards to whatever mOnBackPressed holds at
     * the moment of the press, so setOnBackPressed can change the target after the manager exists.
     */
    private DefaultHardwareBackBtnHandler mDefaultHardwareBackBtnHandler = new DefaultHardwareBackBtnHandler() {
        @Override
        public void invokeDefaultOnBackPressed() {
            if (mOnBackPressed != null) {
                mOnBackPressed.invokeDefaultOnBackPressed();
            }
        }
    };

    /**
     * Persists the flag in the "rn-config" preferences under "debug", and isDebugMode reads it
     * back with false as default; neither method touches mDebug, which is what the builder and
     * getUseDeveloperSupport read.
     */
    public void setDebugMode(boolean debugMode) {
        PreferenceUtil.setValue("rn-config", AppConfig.INSTANCE.getContext(), "debug", debugMode);
    }

    public boolean isDebugMode() {
        return PreferenceUtil.getValue("rn-config", AppConfig.INSTANCE.getContext(), "debug", false);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
     * that thread must have a looper; mainThread callbacks and event flushes run there.
     */
    Handler mMainHandler = new Handler();
    private Context mContext;
    private boolean mDebug;

    /**
     * The worker handler and its thread are created on demand inside the synchronized postDelay,
     * and created again if the thread has terminated.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    /**
     * The same manager that createReactInstanceManager returns to the host; it is null until the
     * host first asks for it, which postDelay, getReactContext and getCurrentActivity check.
     */
    ReactInstanceManager mReactInstanceManager;

    public boolean getUseDeveloperSupport() {
        return mDebug;
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialization makes that happen once even across threads.
     */
    private static class InstanceHolder {
        public static ReactConfig instance = new ReactConfig();
    }

    private ReactConfig() {
        super((Application)AppConfig.INSTANCE.getContext().getApplicationContext());
        mContext = getApplication();
        pendingEvents = new LinkedHashSet<>();
    }

    public static ReactConfig getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * ReactNativeHost builds its manager on the first getReactInstanceManager call, which also
     * fills mReactInstanceManager here, so calling this early lets later posts and events go
     * through.
     */
    public void preInit() {
        getReactInstanceManager();
    }

    @Override
    protected List<ReactPackage> getPackages() {
        return null;
    }

    @Override
    protected ReactInstanceManager createReactInstanceManager() {
        // The JS bundle path comes from CodePush, so the main bundle that runs is the one CodePush
        // selects; developer support follows mDebug.
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setJSMainModulePath("index")
                .addPackage(new MainReactPackage())
                .addPackage(new CodePush("YOUR_CODEPUSH_DEPLOYMENT_KEY", getApplication(), mDebug))
                .addPackage(new AppInfoPackage())
                .addPackage(new PickerViewPackage())
                .setUseDeveloperSupport(mDebug)
                .setJSBundleFile(CodePush.getJSBundleFile());

        // Outside debug, exceptions thrown by native module calls are logged and reported to Bugly
        // instead of being left to the default handling.
        if (!mDebug) {
            builder.setNativeModuleCallExceptionHandler(new NativeModuleCallExceptionHandler() {
                @Override
                public void handleException(Exception e) {
                    Lg.e(TAG, "handleException", e);
                    CrashReport.postCatchedException(e);
                }
            });
        }

        mReactInstanceManager = builder
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .setDefaultHardwareBackBtnHandler(mDefaultHardwareBackBtnHandler)
                .build();

        // The listener fires for every context the manager initializes, including ones rebuilt by
        // recreate, so queued actions are flushed each time.
        mReactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                onReactContextCreated(context);
            }
        });
        return mReactInstanceManager;
    }

    /**
     * Sent at once without queueing: with no context, sendEvent returns false and the login event
     * is not retried.
     */
    public void sendUserLoginEvent() {
        WritableMap params = new WritableNativeMap();
        UserManager userManager = UserManager.getInstance();
        params.putString("uid", userManager.getUserId());
        params.putString("token", userManager.getToken());
        sendEvent("login", params);
    }

    public void sendUserLogoutEvent() {
        sendEvent("logout", null);
    }

    private final List<Runnable> mReactContextCreatedActions = new ArrayList<>();

    /**
     * The list is copied and cleared under its lock and posted outside it; post takes this
     * object's lock in postDelay and may then take the list lock, so posting inside the list lock
     * would reverse that order and would also modify the list being iterated.
     */
    private void onReactContextCreated(final ReactContext reactContext) {
        Lg.i(TAG, "onReactContextInitialized:" + Thread.currentThread());
        List<Runnable> pendings;
        synchronized (mReactContextCreatedActions) {
            pendings = new ArrayList<>();
            pendings.addAll(mReactContextCreatedActions);
            mReactContextCreatedActions.clear();
        }
        for (int i = 0; i < pendings.size(); i++) {
            post(pendings.get(i));
        }
    }

    /**
     * PendingEvent does not override equals or hashCode, so the set compares by identity: two
     * events with the same name and params are both kept and both sent.
     */
    static class PendingEvent {
        private String name;
        private WritableMap params;

        public PendingEvent(String name, WritableMap params) {
            this.name = name;
            this.params = params;
        }

        public String getName() {
            return name;
        }

        public WritableMap getParams() {
            return params;
        }
    }


    /**
     * The LinkedHashSet's insertion order sets the order in which events are flushed.
     */
    private LinkedHashSet<PendingEvent> pendingEvents;


    /**
     * Called from the main handler by PageLoadTask and sendEventOrLaunch; each flush walks the
     * whole queue in insertion order and removes only the events sendEvent reports as delivered.
     */
    final void sendPendingEvents() {
        Iterator<PendingEvent> iterator = pendingEvents.iterator();
        while (iterator.hasNext()) {
            PendingEvent next = iterator.next();
            // An event that cannot be sent yet (no React context) stays for the next flush.
            if (sendEvent(next.getName(), next.getParams())) {
                iterator.remove();
            }
        }
    }


    /**
     * Each name serves as both local file name and remote path; a file already on disk is reused,
     * and a failed download (null) is skipped so the remaining bundles still load.
     */
    private void loadPreloadBundles(final ReactContext reactContext) {
        for (String fileName : PRELOAD_BUNDLES) {
            File outputFile = downloadBundleFile(fileName, fileName);
            if (outputFile != null) {
                loadBundleFile(reactContext, outputFile.getAbsolutePath());
            }
        }
    }

    /**
     * With require true and no React context yet, the runnable is parked and delay is ignored:
     * postDelay(r, 500, true) before the context exists runs r right after the context appears,
     * not 500 ms later. With require false it is posted to the worker even without a context.
     */
    public synchronized void postDelay(Runnable runnable, long delay, boolean require) {
        // Before the manager exists, the runnable is dropped rather than queued.
        if (mReactInstanceManager == null) {
            return;
        }
        if (mHandlerThread == null || mHandlerThread.getState() == Thread.State.TERMINATED) {
            mHandlerThread = new HandlerThread("rn-config");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        ReactContext reactContext = getReactContext();
        if (reactContext == null && require) {
            synchronized (mReactContextCreatedActions) {
                mReactContextCreatedActions.add(runnable);
            }
        } else {
            if (delay == 0) {
                mHandler.post(runnable);
            } else {
                mHandler.postDelayed(runnable, delay);
            }
        }
    }

    /**
     * Requires a context: the runnable waits until one exists, then runs on the worker without
     * delay.
     */
    public void post(Runnable runnable) {
        postDelay(runnable, 0, true);
    }

    public void runOnMainThread(final Runnable runnable) {
        runOnMainThread(null, runnable);
    }

    /**
     * subThread runs on the worker and then posts mainThread to mMainHandler, so mainThread starts
     * only after subThread returns. cancel removes the worker runnable if it is still waiting in
     * mHandler and the main runnable if it is already posted; neither is stopped once running.
     */
    public Cancelable runOnMainThread(final Runnable subThread, final Runnable mainThread) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (subThread != null) {
                    subThread.run();
                }
                mMainHandler.post(mainThread);
            }
        };
        post(runnable);
        return new Cancelable() {
            @Override
            public void cancel() {
                //先取消subThread
                if (mHandler != null) {
                    mHandler.removeCallbacks(runnable);
                }
                //再取消mainThread
                mMainHandler.removeCallbacks(mainThread);
            }
        };
    }

    /**
     * extras must be non-null, since fields are put into it directly. Login fields go in only when
     * a user is logged in, and getUserJSON() + "" turns a null user JSON into the text "null". The
     * bundle argument is the module name passed to startReactApplication, and complete runs on the
     * calling thread right after that call.
     */
    public Cancelable loadPage(ReactRootView reactRootView, String page, final String bundle, Bundle extras, Runnable complete) {
        if (UserManager.isLogin()) {
            extras.putString("uid", UserManager.getInstance().getUserId());
            extras.putString("token", UserManager.getInstance().getToken());
            extras.putString("user", UserManager.getInstance().getUserJSON() + "");
        }
        Context context = AppConfig.INSTANCE.getContext();
        String version = SystemUtil.getVersionName(context);
        extras.putString("version", version);
        extras.putString("market", AppConfig.INSTANCE.getMarket());
        extras.putString("packageName", context.getPackageName());
        extras.putString("bundle", context.getPackageName());
        extras.putString("buildType", "release");
        extras.putString("host", HttpApi.INSTANCE.getIP());
        reactRootView.startReactApplication(mReactInstanceManager, bundle, extras);
        complete.run();
        // The start happens synchronously above, so the returned Cancelable has nothing left to
        // cancel.
        return new Cancelable() {
            @Override
            public void cancel() {

            }
        };

    }

    /**
     * Blocking: execute() runs the request on the calling thread, so this must run off the Android
     * main thread. The t timestamp makes each fetch a distinct URL, so caches keyed on the URL do
     * not serve an earlier manifest.
     */
    public void checkUpdate() {
        Lg.i(TAG, "checkUpdate");
        try {
            OkHttpClient client = HttpApi.INSTANCE.getHttpClient();
            Response response = client.newCall(new Request.Builder().get().url(REMOTE_BUNDLE_PATH + ASSETS_PATH + "?t=" + System.currentTimeMillis()).build()).execute();
            ResponseBody body = response.body();
            if (body == null) {
                return;
            }
            String string = body.string();
            JSONObject json = new JSONObject(string);
            JSONArray assets = json.optJSONArray("assets");
            // Assets are kept complete: a missing file, or one whose MD5 differs, is downloaded
            // again. Deleting it first matters because downloadBundleFile returns an existing file
            // without fetching.
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.optJSONObject(i);
                String md5 = asset.getString("md5");
                String path = asset.getString("path");
                File bundleFile = getBundleFile(path);
                if (!bundleFile.exists() || !TextUtils.equals(md5, MD5Util.file(bundleFile.getAbsolutePath()))) {
                    bundleFile.delete();
                    downloadBundleFile(path, path);
                }
            }
            JSONArray bundles = json.optJSONArray("bundles");
            // Bundles are only invalidated: a stale file is deleted, but a fresh copy is fetched
            // now only when preload is true. For example, a non-preload bundle with a changed MD5
            // stays absent until something calls downloadBundleFile for it.
            for (int i = 0; i < bundles.length(); i++) {
                JSONObject bundle = bundles.optJSONObject(i);
                String md5 = bundle.getString("md5");
                String bundlePath = bundle.getString("bundle");
                String name = bundle.getString("name");
                boolean preload = bundle.optBoolean("preload", false);
                File bundleFile = getBundleFile(bundlePath);
                if (bundleFile.exists() && !TextUtils.equals(md5, MD5Util.file(bundleFile.getAbsolutePath()))) {
                    bundleFile.delete();
                }
                if (!bundleFile.exists() && preload) {
                    downloadBundleFile(bundlePath, bundlePath);
                }
            }
        } catch (Throwable e) {
            // Any failure, whether network, JSON parsing or a missing array, is logged and ends
            // the check, leaving the files already handled as they are.
            Lg.e(TAG, "checkUpdate failed", e);
        }
    }

    /**
     * Evaluates the file in the Catalyst instance of a context that is already running, so its
     * code is added to the JS already loaded; the cast requires that instance to be a
     * CatalystInstanceImpl.
     */
    public void loadBundleFile(@NotNull ReactContext reactContext, @NotNull String bundleAssetName) {
        CatalystInstance catalystInstance = reactContext.getCatalystInstance();
        JSBundleLoader.createFileLoader(bundleAssetName).loadScript((CatalystInstanceImpl) catalystInstance);
    }

    /**
     * Per-bundle download state written by downloadBundleFile: 1 while downloading, 2 once the
     * file is on disk, -1 after a failure.
     */
    private Map<String, Integer> mResStatus = new HashMap<>();

    /**
     * bundle names the local file under files/rn and fileName the remote path; both callers here
     * pass the same value.
     */
    public File downloadBundleFile(String bundle, String fileName) {
        Lg.d(TAG, "downloadBundleFile:" + bundle);
        File bundleFile = getBundleFile(bundle);
        // An existing file is returned without a network request, so a stale copy stays in use
        // until checkUpdate deletes it.
        if (bundleFile.exists()) {
            mResStatus.put(bundle, 2);
            return bundleFile;
        }
        Integer status = mResStatus.get(bundle);
        if (status == null) {
            status = 0;
        }
        mResStatus.put(bundle, 1);
        Lg.d(TAG, "downloadBundleFile start:" + bundle);
        // Data is written to bundle.dl and renamed only after the whole body has been copied, so a
        // partial download never sits under the final name, where the exists() check above would
        // accept it.
        File temp = getBundleFile(bundle + ".dl");
        File parentFile = temp.getParentFile();
        // Needed for nested names: for "pages/home.bundle" the temp file is
        // files/rn/pages/home.bundle.dl, whose pages directory may not exist yet.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        String url = REMOTE_BUNDLE_PATH + fileName + "?t=" + System.currentTimeMillis();
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            OkHttpClient client = HttpApi.INSTANCE.getHttpClient();
            Response response = client.newCall(new Request.Builder().get().url(url).build()).execute();
            // A non-2xx status becomes an IOException so that it takes the same failure path as
            // other errors: status -1 and a null return.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("downloadBundleFile: HTTP " + response.code());
            }
            inputStream = response.body().byteStream();
            outputStream = new FileOutputStream(temp);
            IOUtils.writeStream(inputStream, outputStream);
            temp.renameTo(bundleFile);
            mResStatus.put(bundle, 2);
            return bundleFile;
        } catch (Throwable e) {
            Lg.e(TAG, "downloadBundleFile:" + bundle, e);
            mResStatus.put(bundle, -1);
            return null;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Reads the manager's private mCurrentActivity field by reflection; a missing field or denied
     * access prints the stack trace and yields null.
     */
    @Nullable
    public Activity getCurrentActivity() {
        if (mReactInstanceManager == null) {
            return null;
        }
        try {
            Field currentActivity = ReactInstanceManager.class.getDeclaredField("mCurrentActivity");
            currentActivity.setAccessible(true);
            return ((Activity) currentActivity.get(mReactInstanceManager));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null both before the manager is built and while it has no initialized context.
     */
    public ReactContext getReactContext() {
        if (mReactInstanceManager == null) {
            return null;
        }
        return mReactInstanceManager.getCurrentReactContext();
    }

    /**
     * 向 JS 发送事件，没有 ReactContext 时返回 false
     *
     * @param eventName
     * @param params
     * @return
     */
    public boolean sendEvent(String eventName, WritableMap params) {
        // An exception while emitting is caught and reported as false, the same result as having
        // no context, so sendPendingEvents keeps such an event queued.
        try {
            ReactContext reactContext = getReactContext();
            if (reactContext != null) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always queues the event and returns true. Delivery happens in a main-handler flush 7000 ms
     * later, or sooner if PageLoadTask's 500 ms flush runs first; an event that still has no
     * context then stays queued for later flushes.
     */
    public boolean sendEventOrLaunch(final Context context, String event, WritableMap params) {
        PendingEvent pendingEvent = new PendingEvent(event, params);
        pendingEvents.add(pendingEvent);

        Log.i(TAG, "run: 添加数据");

        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "run: 执行了发送");
                sendPendingEvents();
            }
        }, 7000);

        return true;

    }

    public interface Cancelable {

        void cancel();
    }

    public void destroy() {
        clear();
    }

    /**
     * ReactNativeHost.clear destroys the host's manager, and a later getReactInstanceManager call
     * builds a new one through createReactInstanceManager, which reassigns mReactInstanceManager.
     */
    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Acts only once the manager has started creating its first context; the rebuilt context fires
     * onReactContextCreated again.
     */
    public void recreate() {
        if (mReactInstanceManager != null && mReactInstanceManager.hasStartedCreatingInitialContext()) {
            mReactInstanceManager.recreateReactContextInBackground();
        }
    }

    public File getVendorBundleFile() {
        return getBundleFile("vendor.bundle.js");
    }

    /**
     * Called on every getBundleFile; a plain file named rn is deleted first so that mkdirs can
     * create the directory in its place.
     */
    public File getBundleFilesDir() {
        File dir = new File(mContext.getFilesDir(), "rn");
        if (dir.isFile()) {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getBundleFile(String bundle) {
        return new File(getBundleFilesDir(), bundle);
    }
}
