// Stand-in for the React Native host (not runnable on a JVM): an activity native modules can ask
// for permissions through.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {

    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
