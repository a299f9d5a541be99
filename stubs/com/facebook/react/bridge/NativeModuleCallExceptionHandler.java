// Stand-in for the React Native host (not runnable on a JVM): takes exceptions from native module
// calls (see ReactContext.handleException).
package com.facebook.react.bridge;

public interface NativeModuleCallExceptionHandler {

    void handleException(Exception e);
}
