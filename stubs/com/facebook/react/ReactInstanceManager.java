// Stand-in for the React Native host (not runnable on a JVM: the JS engine and the bridge are
// native libraries). It does the host's side without running JS: it makes the ReactContext with
// the packages' native modules, tells the listeners, starts and stops the attached root views
// (as AppRegistry calls kept by the CatalystInstance) and follows the host activity's lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.DevSettingsActivity;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        /** Called once a new ReactContext is set up, with its native modules built. */
        void onReactContextInitialized(ReactContext context);
    }

    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final JSBundleLoader mBundleLoader;
    private final boolean mUseDeveloperSupport;
    private final NativeModuleCallExceptionHandler mNativeModuleCallExceptionHandler;
    private final List<ReactRootView> mAttachedRootViews = new ArrayList<>();
    private final List<ReactInstanceEventListener> mReactInstanceEventListeners = new CopyOnWriteArrayList<>();

    private LifecycleState mLifecycleState;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;
    /** The resumed host activity; set by onHostResume, cleared by onHostDestroy and destroy. */
    private Activity mCurrentActivity;
    private volatile ReactContext mCurrentReactContext;
    private boolean mHasStartedCreatingInitialContext;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages, JSBundleLoader bundleLoader,
                         boolean useDeveloperSupport, NativeModuleCallExceptionHandler exceptionHandler,
                         LifecycleState initialLifecycleState, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mApplicationContext = applicationContext;
        mPackages = packages;
        mBundleLoader = bundleLoader;
        mUseDeveloperSupport = useDeveloperSupport;
        mNativeModuleCallExceptionHandler = exceptionHandler;
        mLifecycleState = initialLifecycleState;
        mDefaultBackButtonImpl = defaultBackButtonImpl;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mReactInstanceEventListeners.add(listener);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    /**
     * Makes the context. With no JS engine there is nothing to wait for, so this runs on the
     * calling thread and the listeners have been told when it returns.
     */
    public void createReactContextInBackground() {
        if (mHasStartedCreatingInitialContext) {
            throw new IllegalStateException("createReactContextInBackground should only be called when creating the "
                    + "react application for the first time; use recreateReactContextInBackground to reload");
        }
        mHasStartedCreatingInitialContext = true;
        recreateReactContextInBackground();
    }

    /** Drops the current context (its modules are told) and makes a new one. */
    public void recreateReactContextInBackground() {
        mHasStartedCreatingInitialContext = true;
        ReactContext old = mCurrentReactContext;
        if (old != null) {
            tearDownReactContext(old);
        }
        setupReactContext(createReactContext());
    }

    private ReactApplicationContext createReactContext() {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
        if (mNativeModuleCallExceptionHandler != null) {
            reactContext.setNativeModuleCallExceptionHandler(mNativeModuleCallExceptionHandler);
        }
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
        }
        CatalystInstanceImpl catalystInstance = new CatalystInstanceImpl(modules);
        reactContext.initializeWithInstance(catalystInstance);
        if (mBundleLoader != null) {
            catalystInstance.runJSBundle(mBundleLoader);
        }
        return reactContext;
    }

    private void setupReactContext(ReactApplicationContext reactContext) {
        mCurrentReactContext = reactContext;
        if (mLifecycleState == LifecycleState.RESUMED) {
            moveToResumedLifecycleState(true);
        }
        for (ReactRootView rootView : new ArrayList<>(mAttachedRootViews)) {
            rootView.runApplication(reactContext);
        }
        for (ReactInstanceEventListener listener : mReactInstanceEventListeners) {
            listener.onReactContextInitialized(reactContext);
        }
    }

    private void tearDownReactContext(ReactContext reactContext) {
        if (mLifecycleState == LifecycleState.RESUMED) {
            reactContext.onHostPause();
        }
        for (ReactRootView rootView : mAttachedRootViews) {
            rootView.unmountFrom(reactContext);
        }
        reactContext.destroy();
        if (mCurrentReactContext == reactContext) {
            mCurrentReactContext = null;
        }
    }

    void attachRootView(ReactRootView rootView) {
        if (mAttachedRootViews.contains(rootView)) {
            return;
        }
        mAttachedRootViews.add(rootView);
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null) {
            rootView.runApplication(reactContext);
        }
    }

    void detachRootView(ReactRootView rootView) {
        if (mAttachedRootViews.remove(rootView)) {
            ReactContext reactContext = mCurrentReactContext;
            if (reactContext != null) {
                rootView.unmountFrom(reactContext);
            }
        }
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        onHostResume(activity);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        moveToResumedLifecycleState(false);
    }

    public void onHostPause(Activity activity) {
        if (activity != mCurrentActivity) {
            throw new IllegalStateException("Pausing an activity that is not the current activity: "
                    + activity + ", current: " + mCurrentActivity);
        }
        mDefaultBackButtonImpl = null;
        moveToBeforeResumeLifecycleState();
    }

    /** Only the current activity's destruction counts; an older one going away is ignored. */
    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            moveToBeforeCreateLifecycleState();
            mCurrentActivity = null;
        }
    }

    /** Destroys the context and forgets the activity and the root views. */
    public void destroy() {
        moveToBeforeCreateLifecycleState();
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null) {
            tearDownReactContext(reactContext);
        }
        mAttachedRootViews.clear();
        mHasStartedCreatingInitialContext = false;
        mCurrentActivity = null;
    }

    private void moveToResumedLifecycleState(boolean force) {
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null && (force || mLifecycleState != LifecycleState.RESUMED)) {
            reactContext.onHostResume(mCurrentActivity);
        }
        mLifecycleState = LifecycleState.RESUMED;
    }

    private void moveToBeforeResumeLifecycleState() {
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null) {
            if (mLifecycleState == LifecycleState.BEFORE_CREATE) {
                reactContext.onHostResume(mCurrentActivity);
                reactContext.onHostPause();
            } else if (mLifecycleState == LifecycleState.RESUMED) {
                reactContext.onHostPause();
            }
        }
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    private void moveToBeforeCreateLifecycleState() {
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null) {
            if (mLifecycleState == LifecycleState.RESUMED) {
                reactContext.onHostPause();
                mLifecycleState = LifecycleState.BEFORE_RESUME;
            }
            if (mLifecycleState == LifecycleState.BEFORE_RESUME) {
                reactContext.onHostDestroy();
            }
        }
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }

    /**
     * Without a context the default handler runs at once. With one, JS is told
     * ("hardwareBackPress"); no JS runs here to claim it, so, as JS does when no handler of its
     * own claims the press, the default handler runs.
     */
    public void onBackPressed() {
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("hardwareBackPress", null);
        }
        invokeDefaultOnBackPressed();
    }

    private void invokeDefaultOnBackPressed() {
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    /** A VIEW intent with a uri is handed to JS as the "url" event. */
    public void onNewIntent(Intent intent) {
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext == null || intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null) {
            WritableNativeMap map = new WritableNativeMap();
            map.putString("url", uri.toString());
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("url", map);
        }
    }

    /** None of this app's native modules listens for activity results, so there is no one to tell. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** The developer menu exists only with developer support; here it leads to the dev settings screen. */
    public void showDevOptionsDialog() {
        if (mUseDeveloperSupport && mCurrentActivity != null) {
            mCurrentActivity.startActivity(new Intent(mCurrentActivity, DevSettingsActivity.class));
        }
    }
}
