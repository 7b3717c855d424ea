/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor); see README.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put calls chain and throw nothing; a value JSON can't hold is logged and left out. */
public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            Logger.error("JSObject", "Invalid value for " + key, e);
        }
        return this;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }
}
