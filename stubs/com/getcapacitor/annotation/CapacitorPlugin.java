/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor), which npm serves only as source for a Gradle
 * build on AppCompat. Only the members this app calls; see README.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a plugin class for the page and lists the permission request codes whose results it takes. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";

    int[] requestCodes() default {};
}
