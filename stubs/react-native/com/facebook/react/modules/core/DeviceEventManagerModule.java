// Stand-in for React Native's DeviceEventManagerModule: only the JS event emitter interface that
// modules fetch with getJSModule; the host attaches one to the ReactContext (see README).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
