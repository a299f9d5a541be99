// Stand-in for the React Native host (not runnable on a JVM): the view a React page is shown in.
// Starting it hands the page (module name, props, root tag) to JS as AppRegistry.runApplication,
// kept by the CatalystInstance; no JS runs, so the view holds no children of its own.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.appregistry.AppRegistry;

public class ReactRootView extends FrameLayout {

    private static int sNextRootViewTag = 1;

    private ReactInstanceManager mReactInstanceManager;
    private String mJSModuleName;
    private Bundle mAppProperties;
    private int mRootViewTag;

    public ReactRootView(Context context) {
        super(context);
    }

    /** Makes the manager's context if it has none yet, then runs the module in this view. */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
        reactInstanceManager.attachRootView(this);
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactInstanceManager.createReactContextInBackground();
        }
    }

    public void unmountReactApplication() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.detachRootView(this);
            mReactInstanceManager = null;
        }
    }

    void runApplication(ReactContext reactContext) {
        if (mRootViewTag == 0) {
            mRootViewTag = nextRootViewTag();
            setId(mRootViewTag);
        }
        WritableMap appParams = new WritableNativeMap();
        appParams.putDouble("rootTag", mRootViewTag);
        if (mAppProperties != null) {
            appParams.putMap("initialProps", Arguments.fromBundle(mAppProperties));
        }
        reactContext.getJSModule(AppRegistry.class).runApplication(mJSModuleName, appParams);
    }

    void unmountFrom(ReactContext reactContext) {
        if (mRootViewTag != 0) {
            reactContext.getJSModule(AppRegistry.class).unmountApplicationComponentAtRootTag(mRootViewTag);
        }
    }

    private static synchronized int nextRootViewTag() {
        int tag = sNextRootViewTag;
        sNextRootViewTag += 10;
        return tag;
    }

}
