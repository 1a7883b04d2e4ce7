// Stand-in for the Capacitor app's native bridge (@capacitor/android): only what MediaPlugin uses.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose put throws no checked exception and whose getString gives null for a missing key.
 */
public class JSObject extends JSONObject {

    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public String getString(String key) {
        return optString(key, null);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // a null key or a NaN number: the value is left out, as in Capacitor
        }
        return this;
    }
}
