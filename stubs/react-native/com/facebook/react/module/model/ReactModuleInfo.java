// Stand-in for React Native's ReactModuleInfo (the 7-argument form); see README.
package com.facebook.react.module.model;

public class ReactModuleInfo {
    private final String name;
    private final String className;

    /**
     * Discards the five boolean flags; React Native's class stores and exposes them.
     */
    public ReactModuleInfo(String name, String className, boolean canOverrideExistingModule,
                           boolean needsEagerInit, boolean hasConstants, boolean isCxxModule, boolean isTurboModule) {
        this.name = name;
        this.className = className;
    }

    public String name() {
        return name;
    }

    public String className() {
        return className;
    }
}
