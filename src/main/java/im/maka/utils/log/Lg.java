/*
 * Static pass-throughs from the app's log calls to android.util.Log at the same level, with the
 * same tag, message and optional throwable, giving one place to change where logs go.
 */
package im.maka.utils.log;

import android.util.Log;

/**
 * The app's log calls, handed on to android.util.Log.
 */
public class Lg {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
