// Stand-in for React Native's PromiseImpl: resolve hands the value to the resolve callback, reject
// hands its code and message, as strings, to the reject callback; see README.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private final Callback resolve;
    private final Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override
    public void resolve(Object value) {
        if (resolve != null) resolve.invoke(value);
    }

    @Override
    public void reject(String code, String message) {
        if (reject != null) reject.invoke(code, message);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable != null ? throwable.getMessage() : null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        // Drops the throwable; React Native also passes on its stack.
        reject(code, message);
    }
}
