// Stand-in for React Native's ReactContextBaseJavaModule; see README.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    @Override
    public void invalidate() {
    }
}
