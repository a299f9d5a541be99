// Stand-in for the React Native host (not runnable on a JVM): a Java module JS can call, known to
// JS by its name.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();

    void onCatalystInstanceDestroy();
}
