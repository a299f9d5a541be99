package im.maka.smc.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import im.maka.smc.app.AppConfig;

public class SystemUtil {

    /**
     * versionName of this app's package, or "" when the package manager does not know it.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * versionCode of this app's package, or 0 when the package manager does not know it.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Converts dp to pixels with the app's display density, rounded to the nearest pixel.
     */
    public static int dpToPx(int dp) {
        float density = AppConfig.INSTANCE.getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
