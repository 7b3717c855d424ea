/*
 * Sends page calls through the androidBridge interface and reads each answer from the fromNative
 * script. There is one call to Emas and one echo to ExerciseTracking, and an unknown method is
 * answered with an UNIMPLEMENTED rejection rather than an exception.
 */
package cc.fss.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
    }

    @Test
    public void pageCallsReachTheListedPluginsAndComeBackThroughFromNative() throws Exception {
        Activity main = TestApp.launchWithConsent().get();
        assertEquals("Android", TestApp.resolve(main, "Emas", "getStatus", "{}").getString("platform"));
        JSONObject echo = TestApp.resolve(main, "ExerciseTracking", "echo", "{\"value\": \"你好\"}");
        assertEquals("你好", echo.getString("value"));

        // call, not resolve, because the rejection itself is what is checked.
        JSONObject unknown = TestApp.call(main, "ExerciseTracking", "noSuchMethod", "{}");
        assertFalse(unknown.getBoolean("success"));
        assertEquals("UNIMPLEMENTED", unknown.getJSONObject("error").getString("code"));
    }
}
