// Stand-in for the React Native host (not runnable on a JVM): marks an interface whose calls go to
// JS (here: are kept, in order, by the CatalystInstance).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
