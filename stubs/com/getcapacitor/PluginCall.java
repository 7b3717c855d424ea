/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor); see README.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One call from the page: its options, and the way back for its result. */
public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : null;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONObject ? new JSObject(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Gives a plain JSONArray in this stub, unlike Capacitor, whose getArray returns its JSArray
     * type.
     */
    public JSONArray getArray(String name) {
        Object value = data.opt(name);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        bridge.sendToPage(response(true).put("data", result));
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject().put("message", message).put("code", code);
        bridge.sendToPage(response(false).put("error", error));
    }

    private JSObject response(boolean success) {
        return new JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("success", success);
    }
}
