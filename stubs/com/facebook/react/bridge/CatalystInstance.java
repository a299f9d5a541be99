// Stand-in for the React Native host (not runnable on a JVM: the bridge to the JS engine is a
// native library). It holds the native modules and keeps every call made to JS, in order, so a
// caller can read what JS would have been told.
package com.facebook.react.bridge;

import java.util.Arrays;
import java.util.List;

public interface CatalystInstance {

    <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface);

    <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface);

    /** Every call made to a JS module, in order. */
    List<JSCall> getJSCalls();

    /** The RCTDeviceEventEmitter.emit calls, in order: getEventName() and getEventData() of each. */
    List<JSCall> getEmittedEvents();

    void destroy();

    boolean isDestroyed();

    /** One call to a JS module: module name (the interface's simple name), method and arguments. */
    final class JSCall {
        private final String mModule;
        private final String mMethod;
        private final Object[] mArgs;

        public JSCall(String module, String method, Object[] args) {
            mModule = module;
            mMethod = method;
            mArgs = args == null ? new Object[0] : args.clone();
        }

        public String getModule() {
            return mModule;
        }

        public String getMethod() {
            return mMethod;
        }

        public Object[] getArgs() {
            return mArgs.clone();
        }

        /** For an emit: the event name. */
        public String getEventName() {
            return mArgs.length > 0 ? (String) mArgs[0] : null;
        }

        /** For an emit: the payload (a WritableMap, or null). */
        public Object getEventData() {
            return mArgs.length > 1 ? mArgs[1] : null;
        }

        @Override
        public String toString() {
            return mModule + "." + mMethod + Arrays.toString(mArgs);
        }
    }
}
