// Stand-in for the React Native host (not runnable on a JVM): an array that came from JS.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {

    int size();

    String getString(int index);

    ReadableMap getMap(int index);

    /** A copy with nested maps and arrays turned into HashMap and ArrayList. */
    ArrayList<Object> toArrayList();
}
