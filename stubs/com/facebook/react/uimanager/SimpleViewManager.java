// Stand-in for the React Native host (not runnable on a JVM): a ViewManager for a view without
// React children.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
