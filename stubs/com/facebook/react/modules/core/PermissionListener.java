// Stand-in for the React Native host (not runnable on a JVM): told a permission request's result;
// true when it is done listening.
package com.facebook.react.modules.core;

public interface PermissionListener {

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
