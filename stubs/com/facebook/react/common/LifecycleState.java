// Stand-in for the React Native host (not runnable on a JVM): where the host activity is in its
// lifecycle.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED,
}
