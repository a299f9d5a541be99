// Stand-in for the React Native host (not runnable on a JVM: the bridge to the JS engine is a
// native library). Holds the native modules by class and by name (no JS engine runs bundles)
// and keeps JS module calls, made through proxies, in order.
package com.facebook.react.bridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalystInstanceImpl implements CatalystInstance {

    private static final String EVENT_EMITTER = "RCTDeviceEventEmitter";

    private final Map<String, NativeModule> mModulesByName = new LinkedHashMap<>();
    private final Map<Class<?>, JavaScriptModule> mJSModules = new HashMap<>();
    private final List<JSCall> mJSCalls = new ArrayList<>();
    private volatile boolean mDestroyed;

    /** A later module with a name already taken is an error, as in the host. */
    public CatalystInstanceImpl(List<NativeModule> nativeModules) {
        for (NativeModule module : nativeModules) {
            NativeModule existing = mModulesByName.put(module.getName(), module);
            if (existing != null) {
                throw new IllegalStateException("Native module " + module.getClass().getSimpleName()
                        + " tried to override " + existing.getClass().getSimpleName() + " for module name "
                        + module.getName());
            }
        }
    }

    public void runJSBundle(JSBundleLoader bundleLoader) {
        // The returned source URL is dropped and no script runs, whereas React Native evaluates
        // the bundle in its JS engine.
        bundleLoader.loadScript(this);
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        // The first registered module that is an instance of the class is returned, so a subtype
        // also matches, whereas React Native looks the module up in its registry.
        for (NativeModule module : mModulesByName.values()) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    @Override
    public synchronized <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        JavaScriptModule module = mJSModules.get(jsInterface);
        if (module == null) {
            final String moduleName = jsInterface.getSimpleName();
            module = (JavaScriptModule) Proxy.newProxyInstance(jsInterface.getClassLoader(),
                    new Class<?>[]{jsInterface}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                switch (method.getName()) {
                                    case "equals":
                                        return proxy == args[0];
                                    case "hashCode":
                                        return System.identityHashCode(proxy);
                                    default:
                                        return "JS module " + moduleName;
                                }
                            }
                            // Calls after destroy are dropped, as the host drops them.
                            if (!mDestroyed) {
                                synchronized (mJSCalls) {
                                    mJSCalls.add(new JSCall(moduleName, method.getName(), args));
                                }
                            }
                            return null;
                        }
                    });
            mJSModules.put(jsInterface, module);
        }
        return jsInterface.cast(module);
    }

    @Override
    public List<JSCall> getJSCalls() {
        synchronized (mJSCalls) {
            return new ArrayList<>(mJSCalls);
        }
    }

    @Override
    public List<JSCall> getEmittedEvents() {
        List<JSCall> events = new ArrayList<>();
        for (JSCall call : getJSCalls()) {
            if (EVENT_EMITTER.equals(call.getModule()) && "emit".equals(call.getMethod())) {
                events.add(call);
            }
        }
        return events;
    }

    /** Tells each module that the instance is going away. */
    @Override
    public void destroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        // Modules are told at once on the calling thread, whereas React Native tells them on its
        // native modules queue thread.
        for (NativeModule module : mModulesByName.values()) {
            module.onCatalystInstanceDestroy();
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }
}
