// Stand-in for the React Native host (not runnable on a JVM): a Dynamic over a value held in a
// WritableNativeMap or WritableNativeArray.
package com.facebook.react.bridge;

public class DynamicFromObject implements Dynamic {

    private final Object mObject;

    public DynamicFromObject(Object object) {
        mObject = object;
    }

}
