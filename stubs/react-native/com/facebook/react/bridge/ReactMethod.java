// Stand-in for React Native's ReactMethod: marks the methods JavaScript may call; see README.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
    /** True for a method JavaScript calls synchronously, taking its return value. */
    boolean isBlockingSynchronousMethod() default false;
}
