// Stand-in for the React Native host (not runnable on a JVM): holds the JS event emitter. Events
// emitted through ReactContext.getJSModule(RCTDeviceEventEmitter.class) are kept in order, with
// their payloads, by the context's CatalystInstance (getEmittedEvents / getJSCalls).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter extends JavaScriptModule {

        void emit(String eventName, Object data);
    }
}
