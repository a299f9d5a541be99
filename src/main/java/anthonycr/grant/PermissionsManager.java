package anthonycr.grant;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Asks for runtime permissions and reports the answers to {@link PermissionsResultAction}s.
 * The activity that asks hands the answers back through
 * {@link #notifyPermissionsChange(String[], int[])} from its onRequestPermissionsResult.
 */
public class PermissionsManager {

    private static final String TAG = "PermissionsManager";
    private static final int REQUEST_CODE = 1;

    private static PermissionsManager sInstance;

    /**
     * Permissions asked of the system and not answered yet.
     */
    private final Set<String> mPendingRequests = new HashSet<>();
    private final List<PermissionsResultAction> mPendingActions = new ArrayList<>();
    /**
     * The permissions the app's manifest declares, read once.
     */
    private Set<String> mDeclared;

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
     * Answers at once every permission that is granted (or undeclared), and asks the system for
     * the others that are not being asked already. With no activity every permission is
     * reported denied.
     */
    public synchronized void requestPermissionsIfNecessaryForResult(@Nullable Activity activity,
                                                                    @NonNull String[] permissions,
                                                                    @Nullable PermissionsResultAction action) {
        if (action != null) {
            action.registerPermissions(permissions);
        }
        if (activity == null) {
            for (String permission : permissions) {
                answer(action, permission, Permissions.DENIED);
            }
            return;
        }

        Set<String> declared = getDeclaredPermissions(activity);
        List<String> toRequest = new ArrayList<>();
        boolean waiting = false;
        for (String permission : permissions) {
            if (!declared.contains(permission)) {
                answer(action, permission, Permissions.NOT_FOUND);
            } else if (hasPermission(activity, permission)) {
                answer(action, permission, Permissions.GRANTED);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Before runtime permissions a declared permission that is missing stays missing.
                answer(action, permission, Permissions.DENIED);
            } else {
                waiting = true;
                if (!mPendingRequests.contains(permission)) {
                    toRequest.add(permission);
                }
            }
        }
        if (waiting && action != null && !mPendingActions.contains(action)) {
            mPendingActions.add(action);
        }
        if (!toRequest.isEmpty()) {
            mPendingRequests.addAll(toRequest);
            ActivityCompat.requestPermissions(activity, toRequest.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * The system's answer, as onRequestPermissionsResult receives it. An empty answer means the
     * request was interrupted; every pending permission then counts as denied.
     */
    public synchronized void notifyPermissionsChange(@NonNull String[] permissions, @NonNull int[] results) {
        if (permissions.length == 0) {
            permissions = mPendingRequests.toArray(new String[0]);
            results = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        int size = Math.min(permissions.length, results.length);
        for (int i = 0; i < size; i++) {
            mPendingRequests.remove(permissions[i]);
        }
        Iterator<PermissionsResultAction> iterator = mPendingActions.iterator();
        while (iterator.hasNext()) {
            PermissionsResultAction action = iterator.next();
            for (int i = 0; i < size; i++) {
                Permissions result = results[i] == PackageManager.PERMISSION_GRANTED
                        ? Permissions.GRANTED : Permissions.DENIED;
                if (action.onResult(permissions[i], result)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    private void answer(@Nullable PermissionsResultAction action, String permission, Permissions result) {
        if (action != null) {
            action.onResult(permission, result);
        }
    }

    private Set<String> getDeclaredPermissions(Context context) {
        if (mDeclared == null) {
            Set<String> declared = new HashSet<>();
            try {
                PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null) {
                    Collections.addAll(declared, info.requestedPermissions);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "getDeclaredPermissions", e);
            }
            mDeclared = declared;
        }
        return mDeclared;
    }
}
