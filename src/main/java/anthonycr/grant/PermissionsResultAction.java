package anthonycr.grant;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What to do once the permissions asked for with
 * {@link PermissionsManager#requestPermissionsIfNecessaryForResult} are answered: onGranted once
 * all of them are granted, or onDenied for the first one denied (or not declared in the
 * manifest). Exactly one of the two is called, on the main thread.
 */
public abstract class PermissionsResultAction {

    private static final String TAG = "PermissionsResultAction";

    private final Set<String> mPermissions = new HashSet<>();
    private boolean mDone;

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    synchronized void registerPermissions(@NonNull String[] permissions) {
        Collections.addAll(mPermissions, permissions);
    }

    /**
     * Takes the answer for one permission; true once this action has been answered in full.
     */
    synchronized boolean onResult(@NonNull final String permission, Permissions result) {
        if (mDone) {
            return true;
        }
        if (!mPermissions.remove(permission)) {
            return false;
        }
        switch (result) {
            case GRANTED:
                if (mPermissions.isEmpty()) {
                    mDone = true;
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            onGranted();
                        }
                    });
                }
                break;
            case NOT_FOUND:
                Log.w(TAG, "permission not declared in the manifest: " + permission);
                // fall through: an undeclared permission can never be granted
            case DENIED:
            default:
                mDone = true;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        onDenied(permission);
                    }
                });
                break;
        }
        return mDone;
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
