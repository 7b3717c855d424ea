/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor); see README. It loads the plugins that
 * assets/capacitor.plugins.json lists, takes the page's calls through the "androidBridge" JavaScript
 * interface, runs the matching @PluginMethod on the main thread and sends results and plugin events back
 * to the page with window.Capacitor.fromNative(...).
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class Bridge {
    private static final String TAG = "Capacitor";
    static final String LOCAL_ORIGIN = "https://localhost";

    private final Activity activity;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        webView.addJavascriptInterface(new PageMessageHandler(), "androidBridge");
        loadPlugins();
    }

    private void loadPlugins() {
        try (InputStream in = activity.getAssets().open("capacitor.plugins.json")) {
            JSONArray entries = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < entries.length(); i++) {
                Class<?> pluginClass = Class.forName(entries.getJSONObject(i).getString("classpath"));
                Plugin plugin = (Plugin) pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugin.pluginId = pluginClass.getAnnotation(CapacitorPlugin.class).name();
                plugins.put(plugin.pluginId, plugin);
                plugin.load();
                Logger.info(TAG, "Registered plugin " + plugin.pluginId);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Unable to load the plugins", e);
        }
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Set<String> getAllowedOriginRules() {
        return Collections.singleton(LOCAL_ORIGIN);
    }

    private JSInjector getJSInjector() {
        return new JSInjector();
    }

    void sendToPage(JSObject message) {
        mainHandler.post(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + message + ")", null));
    }

    private void callPluginMethod(PluginCall call, String pluginId, String methodName) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("\"" + pluginId + "\" plugin is not implemented on android", "UNIMPLEMENTED");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName);
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("No method " + methodName + " on plugin " + pluginId, "UNIMPLEMENTED");
        } catch (IllegalAccessException | InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Logger.error(TAG, "Error in " + pluginId + "." + methodName, cause);
            call.reject(String.valueOf(cause.getMessage()));
        }
    }

    /** Hands a permission result to the plugin whose @CapacitorPlugin lists its request code. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Plugin plugin : plugins.values()) {
            for (int code : plugin.getClass().getAnnotation(CapacitorPlugin.class).requestCodes()) {
                if (code == requestCode) {
                    plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }
            }
        }
    }

    /** The page's side of the bridge: {callbackId, pluginId, methodName, options}. */
    private class PageMessageHandler {
        @JavascriptInterface
        public void postMessage(String message) {
            try {
                JSONObject json = new JSONObject(message);
                JSONObject options = json.optJSONObject("options");
                String pluginId = json.getString("pluginId");
                String methodName = json.getString("methodName");
                PluginCall call = new PluginCall(Bridge.this, json.getString("callbackId"), pluginId, methodName,
                        new JSObject(options != null ? options.toString() : "{}"));
                // This stub runs every plugin method on the main thread, unlike Capacitor, which
                // runs plugin methods on a background handler thread.
                mainHandler.post(() -> callPluginMethod(call, pluginId, methodName));
            } catch (Exception e) {
                Logger.error(TAG, "Invalid message from the page: " + message, e);
            }
        }
    }

    /** The script a page needs to call plugins through androidBridge and to take their answers. */
    public static class JSInjector {
        /**
         * This stub's script is a short one written inline, unlike Capacitor's JSInjector, which
         * assembles its bundled native-bridge script with the plugin headers.
         */
        public String getScriptString() {
            return "(function () {"
                    + "var cap = window.Capacitor = window.Capacitor || {}; var calls = {}; var next = 0;"
                    + "cap.nativePromise = function (pluginId, methodName, options) {"
                    + "  return new Promise(function (resolve, reject) {"
                    + "    var callbackId = String(++next); calls[callbackId] = {resolve: resolve, reject: reject};"
                    + "    androidBridge.postMessage(JSON.stringify({callbackId: callbackId, pluginId: pluginId,"
                    + "      methodName: methodName, options: options || {}}));"
                    + "  });"
                    + "};"
                    + "cap.fromNative = function (result) {"
                    + "  if (result.eventName) {"
                    + "    window.dispatchEvent(new CustomEvent(result.pluginId + ':' + result.eventName,"
                    + "      {detail: result.data}));"
                    + "    return;"
                    + "  }"
                    + "  var call = calls[result.callbackId]; if (!call) return; delete calls[result.callbackId];"
                    + "  if (result.success) call.resolve(result.data); else call.reject(result.error);"
                    + "};"
                    + "})();";
        }
    }
}
