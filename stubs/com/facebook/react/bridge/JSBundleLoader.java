// Stand-in for the React Native host (not runnable on a JVM): says where a JS bundle is loaded
// from; no JS engine runs it here. loadScript returns the source URL.
package com.facebook.react.bridge;

public abstract class JSBundleLoader {

    public static JSBundleLoader createFileLoader(final String fileName) {
        return new JSBundleLoader() {
            @Override
            public String loadScript(CatalystInstanceImpl instance) {
                return fileName;
            }
        };
    }

    public static JSBundleLoader createAssetLoader(final String assetUrl) {
        return new JSBundleLoader() {
            @Override
            public String loadScript(CatalystInstanceImpl instance) {
                return assetUrl;
            }
        };
    }

    public abstract String loadScript(CatalystInstanceImpl instance);
}
