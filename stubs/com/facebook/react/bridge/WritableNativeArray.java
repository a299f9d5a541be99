// Stand-in for the React Native host (not runnable on a JVM: the host keeps these arrays in native
// memory). A plain list; numbers are kept as doubles, as JS numbers are.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {

    private final List<Object> mList = new ArrayList<>();

    static Object unwrap(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public String getString(int index) {
        return (String) mList.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mList.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : mList) {
            result.add(unwrap(value));
        }
        return result;
    }

    @Override
    public void pushNull() {
        mList.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        mList.add(value);
    }

    @Override
    public void pushDouble(double value) {
        mList.add(value);
    }

    @Override
    public void pushString(String value) {
        mList.add(value);
    }

    /**
     * Any ReadableArray is kept as it is here. React Native's WritableNativeArray takes only
     * native arrays, or null, and fails on any other.
     */
    @Override
    public void pushArray(ReadableArray array) {
        mList.add(array);
    }

    /**
     * Any ReadableMap is kept as it is here. React Native takes only native maps, or null, and
     * fails on any other.
     */
    @Override
    public void pushMap(ReadableMap map) {
        mList.add(map);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WritableNativeArray && mList.equals(((WritableNativeArray) o).mList);
    }

    @Override
    public int hashCode() {
        return mList.hashCode();
    }

    @Override
    public String toString() {
        return mList.toString();
    }
}
