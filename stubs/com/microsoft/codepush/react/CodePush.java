// Stand-in for CodePush (over-the-air JS bundle updates; its native module serves JS only, which
// does not run on a JVM). It says which bundle the app starts from: an installed update under the
// app's files dir "CodePush/", else the bundle shipped in the APK's assets.
package com.microsoft.codepush.react;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CodePush implements ReactPackage {

    private static final String DEFAULT_JS_BUNDLE_NAME = "index.android.bundle";
    private static final String ASSETS_BUNDLE_PREFIX = "assets://";
    private static final String CODE_PUSH_FOLDER = "CodePush";

    private static CodePush sCurrentInstance;

    private final Context mContext;

    public CodePush(String deploymentKey, Context context, boolean isDebugMode) {
        mContext = context.getApplicationContext();
        sCurrentInstance = this;
    }

    public static String getJSBundleFile() {
        return getJSBundleFile(DEFAULT_JS_BUNDLE_NAME);
    }

    public static String getJSBundleFile(String assetsBundleFileName) {
        if (sCurrentInstance == null) {
            throw new IllegalStateException("A CodePush instance has not been created yet. Have you added it to your app's list of ReactPackages?");
        }
        File update = new File(new File(sCurrentInstance.mContext.getFilesDir(), CODE_PUSH_FOLDER), assetsBundleFileName);
        if (update.isFile()) {
            return update.getAbsolutePath();
        }
        return ASSETS_BUNDLE_PREFIX + assetsBundleFileName;
    }

    /** CodePush's module is for JS (sync, restart), which does not run here: none is built. */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
