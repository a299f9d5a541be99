/*
 * Keeps one manager for the process that checks runtime permissions, settles at once those already
 * granted and asks the system for the rest in one request. A still-waiting action is queued in
 * mPendingActions. When the activity forwards the system's answer, each queued action gets every
 * permission's result until it reports itself finished, and is then dropped. Requests and answers
 * synchronize on the one instance.
 */
package anthonycr.grant;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Asks for runtime permissions and reports the answers to {@link PermissionsResultAction}s.
 * The activity that asks hands the answers back through
 * {@link #notifyPermissionsChange(String[], int[])} from its onRequestPermissionsResult.
 */
public class PermissionsManager {

    /**
     * All requests share this code; answers are matched to actions by permission name, not by
     * code.
     */
    private static final int REQUEST_CODE = 1;

    private static PermissionsManager sInstance;

    private final List<PermissionsResultAction> mPendingActions = new ArrayList<>();

    public static synchronized PermissionsManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionsManager();
        }
        return sInstance;
    }

    private PermissionsManager() {
    }

    public synchronized boolean hasPermission(@Nullable Context context, @NonNull String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Answers at once every permission that is granted, and asks the system for the others.
     * With no activity every permission is reported denied.
     */
    public synchronized void requestPermissionsIfNecessaryForResult(@Nullable Activity activity,
                                                                    @NonNull String[] permissions,
                                                                    @NonNull PermissionsResultAction action) {
        // Registered first because onResult ignores any name the action does not hold: with two
        // permissions already granted, the first answer leaves one name and the second empties the
        // set and fires onGranted.
        action.registerPermissions(permissions);
        List<String> toRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (activity == null) {
                action.onResult(permission, Permissions.DENIED);
            } else if (hasPermission(activity, permission)) {
                action.onResult(permission, Permissions.GRANTED);
            } else {
                toRequest.add(permission);
            }
        }
        // When nothing is left to ask, every permission was granted above and onGranted has
        // already run, so the action is not queued.
        if (activity != null && !toRequest.isEmpty()) {
            mPendingActions.add(action);
            ActivityCompat.requestPermissions(activity, toRequest.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * The system's answer, as onRequestPermissionsResult receives it.
     */
    public synchronized void notifyPermissionsChange(@NonNull String[] permissions, @NonNull int[] results) {
        Iterator<PermissionsResultAction> iterator = mPendingActions.iterator();
        while (iterator.hasNext()) {
            PermissionsResultAction action = iterator.next();
            // results[i] answers permissions[i]. An action that finishes stops its own loop, but
            // the remaining actions still see the same answers, as several may wait on one
            // permission.
            for (int i = 0; i < permissions.length; i++) {
                Permissions result = results[i] == PackageManager.PERMISSION_GRANTED
                        ? Permissions.GRANTED : Permissions.DENIED;
                if (action.onResult(permissions[i], result)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }
}
