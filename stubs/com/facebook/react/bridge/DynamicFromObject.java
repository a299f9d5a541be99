// Stand-in for the React Native host (not runnable on a JVM): a Dynamic over a value held in a
// WritableNativeMap or WritableNativeArray.
package com.facebook.react.bridge;

public class DynamicFromObject implements Dynamic {

    private final Object mObject;

    public DynamicFromObject(Object object) {
        mObject = object;
    }

    @Override
    public boolean isNull() {
        return mObject == null;
    }

    @Override
    public boolean asBoolean() {
        return (Boolean) mObject;
    }

    @Override
    public double asDouble() {
        return ((Number) mObject).doubleValue();
    }

    @Override
    public int asInt() {
        return ((Number) mObject).intValue();
    }

    @Override
    public String asString() {
        return (String) mObject;
    }

    @Override
    public ReadableArray asArray() {
        return (ReadableArray) mObject;
    }

    @Override
    public ReadableMap asMap() {
        return (ReadableMap) mObject;
    }
}
