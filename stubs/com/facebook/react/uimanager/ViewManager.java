// Stand-in for the React Native host (not runnable on a JVM): makes the native view for a JS
// component named getName() and lets it go.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Called when the view is gone from the page. */
    public void onDropViewInstance(T view) {
    }
}
