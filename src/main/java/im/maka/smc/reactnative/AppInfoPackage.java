/*
 * Registers with React Native three native modules (AppInfoModule, ProgressReact and
 * ImageSelectorModule) and one view manager. Each call builds new instances. ProgressReact and
 * ImageSelectorModule receive the React context, while AppInfoModule relies on global
 * configuration.
 */
package im.maka.smc.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import im.maka.smc.reactnative.view.RTCX5WebViewManager;

import java.util.ArrayList;
import java.util.List;

public class AppInfoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AppInfoModule());
        modules.add(new ProgressReact(reactContext));
        modules.add(new ImageSelectorModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> managers = new ArrayList<>();
        // Lets JavaScript use the RTCX5 web view as a native view.
        managers.add(new RTCX5WebViewManager());
        return managers;
    }
}
