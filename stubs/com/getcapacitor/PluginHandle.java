// Stand-in for the Capacitor app's native bridge (@capacitor/android): only what MediaPlugin uses.
package com.getcapacitor;

/**
 * A plugin registered with the bridge.
 */
public class PluginHandle {

    private final Plugin instance;

    /**
     * Capacitor's handle builds the plugin from its class; this stub takes a ready instance.
     */
    PluginHandle(Plugin instance) {
        this.instance = instance;
    }

    public Plugin getInstance() {
        return instance;
    }

    public NativePlugin getLegacyPluginAnnotation() {
        return instance.getClass().getAnnotation(NativePlugin.class);
    }
}
