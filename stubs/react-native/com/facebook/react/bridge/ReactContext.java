// Stand-in for React Native's ReactContext: a ContextWrapper whose JS event emitter is whatever
// the host attached; with none attached no React instance counts as active. See README.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
    private volatile DeviceEventManagerModule.RCTDeviceEventEmitter emitter;

    public ReactContext(Context base) {
        super(base);
    }

    /** Host side: where emitted events go. */
    public void setEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        this.emitter = emitter;
    }

    public boolean hasActiveReactInstance() {
        return emitter != null;
    }

    public boolean hasActiveCatalystInstance() {
        return emitter != null;
    }

    /** The activity in front; the host example runs without one. */
    public Activity getCurrentActivity() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        return (T) emitter;
    }
}
