// Stand-in for the Capacitor app's native bridge (@capacitor/android): only what MediaPlugin uses.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Joins the app's activity and its plugins: calls a plugin's method as the app's JavaScript would,
 * and hands the activity's results to the plugin that asked for them by request code.
 */
public class Bridge {

    public static final String CAPACITOR_FILE_START = "/_capacitor_file_";

    private final Activity activity;
    private final List<PluginHandle> plugins = new ArrayList<>();
    private final ExecutorService taskPool = Executors.newCachedThreadPool();

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The address the app's WebView loads the app from.
     */
    public String getLocalUrl() {
        return "http://localhost";
    }

    public PluginHandle registerPlugin(Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        PluginHandle handle = new PluginHandle(plugin);
        plugin.bridge = this;
        plugin.handle = handle;
        plugins.add(handle);
        plugin.load();
        return handle;
    }

    /**
     * Calls the @PluginMethod methodName of the plugin named pluginName, as the app's JavaScript would.
     */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) throws ReflectiveOperationException {
        for (PluginHandle handle : plugins) {
            if (handle.getLegacyPluginAnnotation().name().equals(pluginName)) {
                Method method = handle.getInstance().getClass().getMethod(methodName, PluginCall.class);
                if (method.isAnnotationPresent(PluginMethod.class)) {
                    method.invoke(handle.getInstance(), call);
                    return;
                }
            }
        }
        call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PluginHandle handle = getPluginWithRequestCode(requestCode);
        if (handle != null) {
            handle.getInstance().handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PluginHandle handle = getPluginWithRequestCode(requestCode);
        if (handle != null) {
            handle.getInstance().handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private PluginHandle getPluginWithRequestCode(int requestCode) {
        for (PluginHandle handle : plugins) {
            for (int code : handle.getLegacyPluginAnnotation().requestCodes()) {
                if (code == requestCode) {
                    return handle;
                }
            }
        }
        return null;
    }

    /**
     * Runs work off the main thread.
     */
    public void execute(Runnable runnable) {
        taskPool.execute(runnable);
    }
}
