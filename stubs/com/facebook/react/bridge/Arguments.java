// Stand-in for the React Native host (not runnable on a JVM): makes maps and arrays for JS.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.List;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** An array (of objects or primitives) as a JS array; elements as in fromBundle. */
    public static WritableArray fromArray(Object array) {
        // Any array type is converted here, Object[] and long[] included, whereas React Native's
        // fromArray takes only String, Bundle, int, float, double and boolean arrays and throws
        // for the rest.
        if (array == null || !array.getClass().isArray()) {
            throw new IllegalArgumentException("Unknown array type " + (array == null ? null : array.getClass()));
        }
        WritableArray result = createArray();
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            Object value = Array.get(array, i);
            if (value == null) {
                result.pushNull();
            } else if (value instanceof String) {
                result.pushString((String) value);
            } else if (value instanceof Boolean) {
                result.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                result.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof Bundle) {
                result.pushMap(fromBundle((Bundle) value));
            } else if (value instanceof List) {
                result.pushArray(fromArray(((List<?>) value).toArray()));
            } else if (value.getClass().isArray()) {
                result.pushArray(fromArray(value));
            } else {
                throw new IllegalArgumentException("Could not convert " + value.getClass());
            }
        }
        return result;
    }

    /** A Bundle as a JS object: strings, numbers, booleans, nested bundles, lists and arrays. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                map.putNull(key);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                // Every Number becomes a double here, whereas React Native stores an Integer with
                // putInt.
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Bundle) {
                map.putMap(key, fromBundle((Bundle) value));
            } else if (value instanceof List) {
                map.putArray(key, fromArray(((List<?>) value).toArray()));
            } else if (value.getClass().isArray()) {
                map.putArray(key, fromArray(value));
            } else {
                throw new IllegalArgumentException("Could not convert " + value.getClass());
            }
        }
        return map;
    }
}
