/*
 * Provides lenient readers for a React Native ReadableMap. Each one returns the given fallback, or
 * null for arrays and dynamics, when the key is absent or the typed getter throws.
 */
@file:JvmName("ReactMapUtilKt")

package im.maka.smc.reactnative

import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

fun ReadableMap.optDouble(name: String, fallback: Double): Double {
    if (hasKey(name)) {
        return try {
            this.getDouble(name)
        } catch (e: Exception) {
            fallback
        }
    }
    return fallback
}

fun ReadableMap.optBoolean(name: String, fallback: Boolean): Boolean {
    if (hasKey(name)) {
        return try {
            this.getBoolean(name)
        } catch (e: Exception) {
            fallback
        }
    }
    return fallback
}

fun ReadableMap.optArray(name: String): ReadableArray? {
    if (hasKey(name)) {
        return try {
            this.getArray(name)
        } catch (e: Exception) {
            null
        }
    }
    return null
}

/**
 * Returns null instead of a fallback, so callers must check for null.
 */
fun ReadableMap.optDynamic(name: String): Dynamic? {
    if (hasKey(name)) {
        return try {
            this.getDynamic(name)
        } catch (e: Exception) {
            null
        }
    }
    return null
}

fun ReadableMap.optInt(name: String, fallback: Int): Int {
    if (hasKey(name)) {
        // A present key does not guarantee the getter succeeds, so the read is wrapped. For
        // example, optInt("maxNum", 0) gives 0 when maxNum is missing or the read fails.
        return try {
            this.getInt(name)
        } catch (e: java.lang.Exception) {
            fallback
        }
    }
    return fallback
}

fun ReadableMap.optString(name: String, fallback: String): String {
    if (hasKey(name)) {
        return try {
            this.getString(name)
        } catch (e: java.lang.Exception) {
            fallback
        }
    }
    return fallback
}
