// Stand-in for the Capacitor app's native bridge (@capacitor/android): only what MediaPlugin uses.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a plugin class: its name for the app's JavaScript, the permissions it asks for,
 * and the request codes whose activity and permission results the bridge hands it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NativePlugin {
    String name() default "";

    String[] permissions() default {};

    int[] requestCodes() default {};
}
