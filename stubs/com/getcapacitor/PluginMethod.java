// Stand-in for the Capacitor app's native bridge (@capacitor/android): only what MediaPlugin uses.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method the app's JavaScript may call.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {
}
