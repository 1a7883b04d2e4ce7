// Stand-in for the Capacitor app's native bridge (@capacitor/android): only what MediaPlugin uses.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSONArray that gives its items as a list.
 */
public class JSArray extends JSONArray {

    public JSArray(String json) throws JSONException {
        super(json);
    }

    @SuppressWarnings("unchecked")
    public <E> List<E> toList() throws JSONException {
        List<E> items = new ArrayList<>();
        for (int i = 0; i < length(); i++) {
            items.add((E) get(i));
        }
        return items;
    }
}
