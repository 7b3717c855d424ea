/*
 * Walks the first launch with and without consent. Without stored consent, MainActivity finishes
 * in onCreate and starts the policy screen. Agreeing stores the flag, starts Aliyun push and
 * monitoring, and shows the WebView with its settings and back handling. Disagreeing stores
 * nothing, so the next launch finishes again.
 */
package cc.fss.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
    }

    private static boolean consentStored() {
        // false is the default for a key never written, as on a fresh install.
        return TestApp.app().getSharedPreferences(MainApplication.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(MainApplication.KEY_PRIVACY_ACCEPTED, false);
    }

    @Test
    public void freshLaunchShowsThePolicyAndMainActivityFinishes() throws Exception {
        Activity main = TestApp.launch().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        // startActivity completes the lifecycle only for an activity still open after onCreate, so
        // this shows the policy screen stays up.
        assertFalse(TestApp.startActivity(next).get().isFinishing());
    }

    @Test
    public void agreeStoresConsentStartsAliyunAndOpensTheMainScreen() throws Exception {
        Activity main = TestApp.launchWithConsent().get();
        assertTrue(consentStored());
        assertFalse(main.isFinishing());

        NotificationManager notifications = TestApp.app().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("aliyun_push_default"));
        // The SDK start is logged from other threads, so the main looper is run until the line
        // appears.
        TestApp.idleUntil(() -> TestApp.logged("MainApplication", "移动监控 SDK 启动成功"));
        for (String component : new String[] {"ApmCrashAnalysisComponent", "ApmMemMonitorComponent",
                "ApmRemoteLogComponent", "ApmPerformanceComponent"}) {
            assertTrue(component, TestApp.logged("Apm", "component started: " + component));
        }
        // Registration is logged only after the main looper clock moves on: it is absent before
        // idleFor advances two seconds and present after.
        assertFalse(TestApp.logged("MainApplication", "注册成功"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestApp.logged("MainApplication", "注册成功"));
        assertTrue(ShadowLog.getLogsForTag("MainApplication").stream()
                .anyMatch(log -> log.msg.matches("设备 ID: [0-9a-f]{32}")));

        WebView webView = TestApp.webView(main);
        assertEquals("https://localhost/", webView.getUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The app appends its own marker to the default user agent.
        assertTrue(settings.getUserAgentString().endsWith(" CapacitorApp/1.0"));

        // With history, back calls goBack once and keeps the activity; without history, back
        // finishes it.
        shadowOf(webView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void disagreeStoresNothingAndTheNextLaunchAsksAgain() throws Exception {
        Activity policy = TestApp.startActivity(shadowOf(TestApp.launch().get()).getNextStartedActivity()).get();
        policy.findViewById(R.id.btn_disagree).performClick();
        assertTrue(policy.isFinishing());
        assertFalse(consentStored());
        assertTrue(TestApp.launch().get().isFinishing());
    }
}
