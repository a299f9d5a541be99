package anthonycr.grant;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What to do once the permissions asked for with
 * {@link PermissionsManager#requestPermissionsIfNecessaryForResult} are answered: onGranted once
 * all of them are granted, or onDenied for the first one denied. Exactly one of the two is called.
 */
public abstract class PermissionsResultAction {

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
    synchronized boolean onResult(@NonNull String permission, Permissions result) {
        if (mDone || !mPermissions.remove(permission)) {
            return mDone;
        }
        if (result == Permissions.GRANTED) {
            if (mPermissions.isEmpty()) {
                mDone = true;
                onGranted();
            }
        } else {
            mDone = true;
            onDenied(permission);
        }
        return mDone;
    }
}
