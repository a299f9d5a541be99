// Stand-in for the React Native host (not runnable on a JVM): collects what the instance manager
// is built from.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {

    private static final String ASSETS_PREFIX = "assets://";

    private final List<ReactPackage> mPackages = new ArrayList<>();
    private Application mApplication;
    private String mJSMainModulePath;
    private String mJSBundleAssetUrl;
    private JSBundleLoader mJSBundleLoader;
    private boolean mUseDeveloperSupport;
    private NativeModuleCallExceptionHandler mNativeModuleCallExceptionHandler;
    private LifecycleState mInitialLifecycleState;
    private DefaultHardwareBackBtnHandler mDefaultHardwareBackBtnHandler;

    ReactInstanceManagerBuilder() {
    }

    public ReactInstanceManagerBuilder setApplication(Application application) {
        mApplication = application;
        return this;
    }

    /** The module path the development server would bundle from (used only with dev support). */
    public ReactInstanceManagerBuilder setJSMainModulePath(String jsMainModulePath) {
        mJSMainModulePath = jsMainModulePath;
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        mPackages.add(reactPackage);
        return this;
    }

    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
        mUseDeveloperSupport = useDeveloperSupport;
        return this;
    }

    /** An "assets://name" path loads from the APK's assets, anything else from that file. */
    public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
        // A null path is accepted here and clears both the asset URL and the loader, whereas React
        // Native's setJSBundleFile calls startsWith on the path and so throws NullPointerException
        // for null.
        if (jsBundleFile != null && jsBundleFile.startsWith(ASSETS_PREFIX)) {
            mJSBundleAssetUrl = jsBundleFile;
            mJSBundleLoader = null;
        } else {
            mJSBundleAssetUrl = null;
            mJSBundleLoader = jsBundleFile == null ? null : JSBundleLoader.createFileLoader(jsBundleFile);
        }
        return this;
    }

    public ReactInstanceManagerBuilder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
        mNativeModuleCallExceptionHandler = handler;
        return this;
    }

    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState initialLifecycleState) {
        mInitialLifecycleState = initialLifecycleState;
        return this;
    }

    public ReactInstanceManagerBuilder setDefaultHardwareBackBtnHandler(DefaultHardwareBackBtnHandler handler) {
        mDefaultHardwareBackBtnHandler = handler;
        return this;
    }

    public ReactInstanceManager build() {
        if (mApplication == null) {
            throw new IllegalStateException("Application property has not been set with this builder");
        }
        if (mInitialLifecycleState == null) {
            throw new IllegalStateException("Initial lifecycle state was not set");
        }
        if (!mUseDeveloperSupport && mJSBundleAssetUrl == null && mJSBundleLoader == null) {
            throw new IllegalStateException("JS Bundle File or Asset URL has to be provided when dev support is disabled");
        }
        if (mJSMainModulePath == null && mJSBundleAssetUrl == null && mJSBundleLoader == null) {
            throw new IllegalStateException("Either MainModulePath or JS Bundle File needs to be provided");
        }
        JSBundleLoader loader = mJSBundleLoader;
        if (loader == null && mJSBundleAssetUrl != null) {
            // The asset loader is made without the application, unlike React Native, which hands
            // the application context to createAssetLoader so the bundle can be read from the
            // APK's assets.
            loader = JSBundleLoader.createAssetLoader(mJSBundleAssetUrl);
        }
        return new ReactInstanceManager(mApplication, new ArrayList<>(mPackages), loader,
                mUseDeveloperSupport, mNativeModuleCallExceptionHandler, mInitialLifecycleState,
                mDefaultHardwareBackBtnHandler);
    }
}
