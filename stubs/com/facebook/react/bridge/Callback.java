// Stand-in for the React Native host (not runnable on a JVM): a JS function handed to native code.
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
