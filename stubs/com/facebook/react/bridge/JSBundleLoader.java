// Stand-in for the React Native host (not runnable on a JVM): says where a JS bundle is loaded
// from; the CatalystInstance records it (no JS engine runs it). Returns the source URL.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.res.AssetManager;

public abstract class JSBundleLoader {

    public static JSBundleLoader createFileLoader(final String fileName) {
        return new JSBundleLoader() {
            @Override
            public String loadScript(CatalystInstanceImpl instance) {
                instance.loadScriptFromFile(fileName, fileName, false);
                return fileName;
            }
        };
    }

    public static JSBundleLoader createAssetLoader(Context context, final String assetUrl, final boolean loadSynchronously) {
        final AssetManager assets = context.getAssets();
        return new JSBundleLoader() {
            @Override
            public String loadScript(CatalystInstanceImpl instance) {
                instance.loadScriptFromAssets(assets, assetUrl, loadSynchronously);
                return assetUrl;
            }
        };
    }

    public abstract String loadScript(CatalystInstanceImpl instance);
}
