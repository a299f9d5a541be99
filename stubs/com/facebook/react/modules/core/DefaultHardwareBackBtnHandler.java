// Stand-in for the React Native host (not runnable on a JVM): what back does when JS does not
// claim the press.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {

    void invokeDefaultOnBackPressed();
}
