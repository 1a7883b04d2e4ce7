// Stand-in for the Capacitor app's native bridge (@capacitor/android): only what MediaPlugin uses.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call from the app's JavaScript: the options it passed, and the outcome handed back to the caller.
 */
public class PluginCall {

    /**
     * Whoever made the call: told what the call resolved with, or the message it was rejected with.
     */
    public interface Caller {
        void resolved(JSObject data);

        void rejected(String message);
    }

    private final JSObject data;
    private final Caller caller;

    public PluginCall(JSObject data, Caller caller) {
        this.data = data;
        this.caller = caller;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public String getString(String name, String defaultValue) {
        String value = data.getString(name);
        return value == null ? defaultValue : value;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : null;
        } catch (JSONException ex) {
            return null;
        }
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONArray ? new JSArray(value.toString()) : null;
        } catch (JSONException ex) {
            return null;
        }
    }

    public void resolve(JSObject data) {
        caller.resolved(data);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        caller.rejected(message);
    }

    /**
     * Capacitor 2's name of resolve().
     */
    public void success() {
        resolve();
    }

    /**
     * Capacitor 2's name of reject(message).
     */
    public void error(String message) {
        reject(message);
    }
}
