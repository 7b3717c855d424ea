/*
 * Drives the Emas plugin through the bridge as the page would, after a consented launch, and
 * checks each reply. Rejections are read with call and successes with resolve, which fails the
 * test on any rejection.
 */
package cc.fss.capacitor.emas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cc.fss.health.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmasPluginTest {

    @Test
    public void pageCallsInitializeSetKeysReadStatusAndTriggerAnalysis() throws Exception {
        // Resets Emas.isInitialized among other statics, so the first getStatus sees an
        // uninitialized SDK even if an earlier test initialized it.
        TestApp.freshProcess();
        Activity main = TestApp.launchWithConsent().get();
        String keys = "{\"appKey\": \"k\", \"appSecret\": \"s\", \"appRsaSecret\": \"r\"}";

        // Without appRsaSecret the call is rejected, and the getStatus that follows shows the SDK
        // still uninitialized.
        assertFalse(TestApp.call(main, "Emas", "initialize", "{\"appKey\": \"k\", \"appSecret\": \"s\"}")
                .getBoolean("success"));
        assertFalse(TestApp.resolve(main, "Emas", "getStatus", "{}").getBoolean("initialized"));
        JSONObject initialized = TestApp.resolve(main, "Emas", "initialize", keys);
        assertTrue(initialized.getBoolean("success"));
        assertEquals("SDK 初始化成功", initialized.getString("message"));
        // A second initialize with the same keys resolves with success again.
        assertTrue(TestApp.resolve(main, "Emas", "initialize", keys).getBoolean("success"));

        JSONObject status = TestApp.resolve(main, "Emas", "getStatus", "{}");
        assertTrue(status.getBoolean("initialized"));
        assertEquals("阿里云移动监控", status.getString("sdkName"));
        assertEquals("2.0", status.getString("version"));
        assertEquals("Android", status.getString("platform"));

        // A custom key without a value is rejected; the same key with a value succeeds.
        assertFalse(TestApp.call(main, "Emas", "setCustomKey", "{\"key\": \"user\"}").getBoolean("success"));
        assertTrue(TestApp.resolve(main, "Emas", "setCustomKey", "{\"key\": \"user\", \"value\": \"42\"}")
                .getBoolean("success"));

        JSONObject analysis = TestApp.resolve(main, "Emas", "triggerMemoryAnalysis", "{}");
        assertTrue(analysis.getBoolean("success"));
        assertEquals("内存分析已触发", analysis.getString("message"));
    }
}
