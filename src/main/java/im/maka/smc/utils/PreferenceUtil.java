/*
 * Static wrappers over SharedPreferences for reading, writing and removing single values of five
 * types. Each method resolves the store the same way: a null or empty spName means the default
 * preferences, any other name a private named file, and the overloads without spName pass null.
 * Writes go through apply, which updates memory at once and writes to disk later without reporting
 * a result. The typed getters other than the String one catch failures and fall back to the
 * default value.
 */
package im.maka.smc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil {

    /**
     * Removing a key that is not present leaves the file unchanged.
     */
    public static void removeKey(String spName, Context context, String key) {
        SharedPreferences preferences;
        // Both null and "" select the default preferences, so an empty name cannot address a
        // separately named file.
        if (spName == null || "".equals(spName)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
        preferences.edit().remove(key).apply();
    }

    public static void removeKey(Context context, String key) {
        removeKey(null, context, key);
    }

    /**
     * Each typed setter stores with the matching put method; writing another type to a key
     * replaces the old value, and a later read with the old type throws inside that getter.
     */
    public static void setValue(String spName, Context context, String key, boolean value) {
        SharedPreferences preferences;
        if (spName == null || "".equals(spName)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        } else {
            preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void setValue(String spName, Context context, String key, int value) {
        SharedPreferences preferences;
        if (spName == null || "".equals(spName)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        } else {
            preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * A null value first schedules a removal and then still calls putString with null, which
     * SharedPreferences also treats as a removal, so the key ends up absent; UserManager.clearUser
     * relies on this to erase the stored user.
     */
    public static void setValue(String spName, Context context, String key, String value) {
        if (value == null) {
            removeKey(spName, context, key);
        }
        SharedPreferences preferences;
        if (spName == null || "".equals(spName)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        } else {
            preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
        preferences.edit().putString(key, value).apply();
    }

    public static void setValue(String spName, Context context, String key, float value) {
        SharedPreferences preferences;
        if (spName == null || "".equals(spName)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        } else {
            preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
        preferences.edit().putFloat(key, value).apply();
    }

    public static void setValue(String spName, Context context, String key, long value) {
        SharedPreferences preferences;
        if (spName == null || "".equals(spName)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Shortcuts that target the default preferences by passing a null name.
     */
    public static void setValue(Context context, String key, boolean value) {
        setValue(null, context, key, value);
    }

    public static void setValue(Context context, String key, int value) {
        setValue(null, context, key, value);
    }

    public static void setValue(Context context, String key, long value) {
        setValue(null, context, key, value);
    }

    public static void setValue(Context context, String key, float value) {
        setValue(null, context, key, value);
    }

    public static void setValue(Context context, String key, String value) {
        setValue(null, context, key, value);
    }

    /**
     * Unlike the other getters this one catches nothing, so a non-String value under the key
     * reaches the caller as a ClassCastException.
     */
    public static String getValue(String spName, Context context, String key, String defValue) {
        SharedPreferences preferences;
        if (spName == null || "".equals(spName)) {

            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        } else {
            preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
        return preferences.getString(key, defValue);
    }

    /**
     * Any exception, such as a ClassCastException when the key holds another type, is printed and
     * defValue returned, so a value of the wrong type reads as the default.
     */
    public static int getValue(String spName, Context context, String key, int defValue) {
        try {
            SharedPreferences preferences;
            if (spName == null || "".equals(spName)) {

                preferences = PreferenceManager.getDefaultSharedPreferences(context);

            } else {
                preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            }
            return preferences.getInt(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defValue;
    }

    /**
     * Same fallback as the int getter: a wrong type or any failure yields defValue.
     */
    public static long getValue(String spName, Context context, String key, long defValue) {
        try {
            SharedPreferences preferences;
            if (spName == null || "".equals(spName)) {
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
            } else {
                preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            }
            return preferences.getLong(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

    /**
     * An int stored under the key is not converted to float; the cast fails and defValue is
     * returned.
     */
    public static float getValue(String spName, Context context, String key, float defValue) {
        try {
            SharedPreferences preferences;
            if (spName == null || "".equals(spName)) {
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
            } else {
                preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            }
            return preferences.getFloat(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

    /**
     * Booleans follow the same rule, so an entry of another type reads as defValue rather than
     * crashing.
     */
    public static boolean getValue(String spName, Context context, String key, boolean defValue) {
        try {
            SharedPreferences preferences;
            if (spName == null || "".equals(spName)) {
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
            } else {
                preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            }
            return preferences.getBoolean(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

    /**
     * Default-file shortcuts for reading; the String one passes on the uncaught
     * ClassCastException.
     */
    public static String getValue(Context context, String key, String defValue) {
        return getValue(null, context, key, defValue);
    }

    public static int getValue(Context context, String key, int defValue) {
        return getValue(null, context, key, defValue);
    }

    public static float getValue(Context context, String key, float defValue) {
        return getValue(null, context, key, defValue);
    }

    public static long getValue(Context context, String key, long defValue) {
        return getValue(null, context, key, defValue);
    }

    public static boolean getValue(Context context, String key, boolean defValue) {
        return getValue(null, context, key, defValue);
    }
}
