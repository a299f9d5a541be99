// Stand-in for the React Native host (not runnable on a JVM): the ReactContext made on the
// application context, which native modules are built with.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
