// Stand-in for the React Native host (not runnable on a JVM): base of native modules whose
// @ReactMethod methods JS calls; constants are exported to JS once.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {

    /** Constants exported to JS, or null for none. */
    public Map<String, Object> getConstants() {
        return null;
    }

    public boolean hasConstants() {
        return false;
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }
}
