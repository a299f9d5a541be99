/*
 * Starts the React component named by page in the given root view with the launch bundle, runs the
 * completion callback, and half a second later flushes the events queued in ReactConfig.
 */
package im.maka.smc.reactnative;

import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactRootView;

class PageLoadTask implements Runnable {
    final ReactConfig reactConfig;
    final ReactRootView view;
    final String page;
    final Bundle bundle;
    final Runnable complete;

    PageLoadTask(ReactConfig reactConfig, ReactRootView view, String page, Bundle bundle, Runnable complete) {
        this.reactConfig = reactConfig;
        this.view = view;
        this.page = page;
        this.bundle = bundle;
        this.complete = complete;
    }

    @Override
    public void run() {
        view.startReactApplication(reactConfig.mReactInstanceManager, page, bundle);
        complete.run();
        // The flush runs 500 ms later on the main handler, after the component has been started,
        // so events queued through sendEventOrLaunch can reach JS; any that still find no context
        // stay queued for a later flush.
        reactConfig.mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("ReactConfig", "run: 执行了发送");
                reactConfig.sendPendingEvents();
            }
        },500);
    }
}
