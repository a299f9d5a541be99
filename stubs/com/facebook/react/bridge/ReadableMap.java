// Stand-in for the React Native host (not runnable on a JVM): a map that came from JS. Numbers are
// JS numbers (doubles); a getter of the wrong type throws, as in the host.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableArray getArray(String name);

    ReadableMap getMap(String name);

    Dynamic getDynamic(String name);

    /** A copy with nested maps and arrays turned into HashMap and ArrayList. */
    HashMap<String, Object> toHashMap();
}
