/*
 * Drives Robolectric activity controllers the way Android would and plays the page side of the
 * Capacitor bridge. Tests call freshProcess first, then launch or launchWithConsent. call and
 * resolve send a message to androidBridge.postMessage and run the main looper. They then parse the
 * reply from the last fromNative script and match it by a rising callback id. idleUntil waits for
 * work that other threads post back to the main looper.
 */
package cc.fss.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cc.fss.capacitor.emas.Emas;
import cc.fss.walking.exercise.ExerciseForegroundServiceAndroid;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Test helper: the app's start as a user goes through it, and the page's side of the bridge. */
public final class TestApp {
    /**
     * Grows across tests and is never reset, so every call in the run gets its own id; call checks
     * that the reply carries it.
     */
    private static int nextCallbackId;

    private TestApp() {
    }

    /** The statics a new process starts with: Robolectric runs every test in one process. */
    public static void freshProcess() throws Exception {
        // Fields are looked up by name through reflection, so a renamed field fails here with
        // NoSuchFieldException.
        setStatic(MainApplication.class, "aliyunInitialized", false);
        setStatic(NetworkServiceMonitor.class, "instance", null);
        setStatic(Emas.class, "isInitialized", false);
        setStatic(ExerciseForegroundServiceAndroid.class, "instance", null);
        // A closed port on this machine: no test reaches out for the real service.
        NetworkServiceMonitor.serviceUrl = "http://localhost:1/";
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity an intent names, as far as Android takes it: an activity that finishes in onCreate stops there. */
    public static ActivityController<? extends Activity> startActivity(Intent intent) throws Exception {
        // The class comes from the intent's explicit component, so the intent must name one.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finished in onCreate is not started or resumed, so its controller stays
        // in the created state.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    public static ActivityController<? extends Activity> launch() throws Exception {
        return startActivity(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** A fresh install's launch, agreeing on the policy screen; returns MainActivity once its first status reached the page. */
    public static ActivityController<? extends Activity> launchWithConsent() throws Exception {
        // The launched MainActivity finishes without consent, and its next started intent opens
        // the policy screen.
        Activity policy = startActivity(shadowOf(launch().get()).getNextStartedActivity()).get();
        policy.findViewById(R.id.btn_agree).performClick();
        ActivityController<? extends Activity> main = startActivity(shadowOf(policy).getNextStartedActivity());
        // String.valueOf turns a null script into text, so contains does not throw before the
        // first script arrives.
        idleUntil(() -> String.valueOf(lastScript(main.get())).contains("native-network-service-status"));
        return main;
    }

    public static WebView webView(Activity activity) {
        return ((BridgeActivity) activity).getBridge().getWebView();
    }

    public static String lastScript(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** The last message the bridge sent the page through window.Capacitor.fromNative. */
    public static JSONObject lastMessage(Activity activity) throws Exception {
        String script = lastScript(activity);
        String prefix = "window.Capacitor.fromNative(";
        if (script == null || !script.startsWith(prefix)) {
            fail("no bridge message, last script: " + script);
        }
        // Strips the prefix and the closing parenthesis to leave the JSON argument; fail throws,
        // so a null script never reaches this line.
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    /** The page's call through androidBridge.postMessage; returns its callback id. */
    public static String post(Activity activity, String pluginId, String methodName, String options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSONObject(options));
        // The interface object is fetched by its JavaScript name and invoked reflectively with the
        // JSON text, as the page would post it.
        Object handler = shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        Method postMessage = handler.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(handler, message.toString());
        return callbackId;
    }

    /** A call answered at once: its message, success or not. */
    public static JSONObject call(Activity activity, String pluginId, String methodName, String options) throws Exception {
        String callbackId = post(activity, pluginId, methodName, options);
        // One idle runs the bridge's answer, so only calls that reply without waiting on other
        // threads can be read this way.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject message = lastMessage(activity);
        assertEquals(callbackId, message.optString("callbackId"));
        return message;
    }

    /** A call that resolves at once: its data. */
    public static JSONObject resolve(Activity activity, String pluginId, String methodName, String options) throws Exception {
        JSONObject message = call(activity, pluginId, methodName, options);
        // A rejected call fails the test with the whole message, so the caller gets only the data
        // of a success.
        if (!message.getBoolean("success")) {
            fail(methodName + " rejected: " + message);
        }
        return message.getJSONObject("data");
    }

    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    /** Runs the main looper until a condition holds, for work that other threads hand back to it. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of idling plus a 10 ms sleep allow about five seconds before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }
}
