// Stand-in for the Capacitor app's native bridge (@capacitor/android): only what MediaPlugin uses.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The base of a plugin: its bridge and handle, the call it saved, and the Android permissions it holds or asks for.
 */
public class Plugin {

    protected Bridge bridge;
    protected PluginHandle handle;
    private PluginCall savedCall;

    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public String getLogTag() {
        return "Capacitor/" + getClass().getSimpleName();
    }

    protected void saveCall(PluginCall call) {
        savedCall = call;
    }

    protected PluginCall getSavedCall() {
        return savedCall;
    }

    public boolean hasPermission(String permission) {
        return getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void pluginRequestPermissions(String[] permissions, int requestCode) {
        getActivity().requestPermissions(permissions, requestCode);
    }

    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
