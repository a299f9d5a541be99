/*
 * Fetches one named bundle, reusing a copy already on disk, and evaluates it into the current
 * React context; nothing is loaded when the download returns null.
 */
package im.maka.smc.reactnative;

import java.io.File;

class BundleLoadTask implements Runnable {
    final ReactConfig reactConfig;
    final String bundleName;

    BundleLoadTask(ReactConfig reactConfig, String bundleName) {
        this.reactConfig = reactConfig;
        this.bundleName = bundleName;
    }

    @Override
    public void run() {
        File file = reactConfig.downloadBundleFile(bundleName, bundleName);
        if (file != null) {
            reactConfig.loadBundleFile(reactConfig.getReactContext(), file.getAbsolutePath());
        }
    }
}
