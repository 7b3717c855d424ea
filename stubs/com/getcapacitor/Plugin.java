/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor); see README.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** Base of the app's plugins: the Bridge creates each one, hands itself over, then calls load(). */
public class Plugin {
    Bridge bridge;
    String pluginId;
    private PluginCall savedCall;

    public void load() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    /**
     * Sends every event to the page, unlike Capacitor, which delivers an event only to listeners
     * the page added with addListener.
     */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.sendToPage(new JSObject().put("pluginId", pluginId).put("eventName", eventName).put("data", data));
    }

    public void saveCall(PluginCall call) {
        savedCall = call;
    }

    public PluginCall getSavedCall() {
        return savedCall;
    }

    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
