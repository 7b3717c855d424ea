/*
 * Exercises the push receiver and the consent-gated Aliyun start under Robolectric. The push test
 * broadcasts each MessageReceiver action to the app's own package and reads what the receiver
 * logs. It covers foreground and background detection, extras printed as a map or as JSON
 * depending on the callback, and the fields for removal and in-app opening. The start test calls
 * initAliyunIfPrivacyAccepted without and with stored consent. It uses the push notification
 * channel and the log to show that setup runs once.
 */
package cc.fss.health;

import static cc.fss.health.TestApp.logged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.sdk.android.push.MessageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AliyunTest {

    @Before
    public void setUp() throws Exception {
        TestApp.freshProcess();
    }

    /** What the app's push receiver logs for one broadcast of the push stand-in. */
    private static String receive(String action, Bundle extras) {
        // Clearing first leaves only this broadcast's lines in the returned text.
        ShadowLog.clear();
        // setPackage limits the broadcast to this app, so it is delivered to the app's own
        // receiver.
        TestApp.app().sendBroadcast(new Intent(action).setPackage(TestApp.app().getPackageName()).putExtras(extras));
        // Delivery is queued on the main looper; idling runs it before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("AliyunPushMessageReceiver").stream().map(log -> log.msg)
                .collect(Collectors.joining("\n"));
    }

    private static void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = TestApp.app().getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Only the process importance differs between the foreground and background assertions:
        // IMPORTANCE_FOREGROUND versus IMPORTANCE_CACHED.
        shadowOf(TestApp.app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void eachPushCallbackRunsWhenItsBroadcastArrives() {
        Bundle message = new Bundle();
        message.putString("title", "通知标题");
        message.putString("content", "消息内容");
        setForeground(true);
        String logged = receive(MessageReceiver.ACTION_MESSAGE, message);
        assertTrue(logged, logged.contains("- 内容: 消息内容") && logged.contains("App 处于前台"));
        setForeground(false);
        assertTrue(receive(MessageReceiver.ACTION_MESSAGE, message).contains("App 处于后台"));

        Bundle notification = new Bundle();
        notification.putString("summary", "摘要");
        // With no extras bundle the receiver logs a fixed placeholder for the extension field.
        assertTrue(receive(MessageReceiver.ACTION_NOTIFICATION, notification).contains("- 扩展字段: 无"));
        Bundle extras = new Bundle();
        extras.putString("page", "records");
        notification.putBundle("extras", extras);
        // With the same extras, the notification callback prints them in Bundle braces, while the
        // opened callback prints them as JSON.
        assertTrue(receive(MessageReceiver.ACTION_NOTIFICATION, notification).contains("- 扩展字段: {page=records}"));
        assertTrue(receive(MessageReceiver.ACTION_NOTIFICATION_OPENED, notification)
                .contains("- 扩展字段: {\"page\":\"records\"}"));
        assertTrue(receive(MessageReceiver.ACTION_NOTIFICATION_NO_ACTION, notification).contains("通知被点击但无操作"));

        Bundle removed = new Bundle();
        removed.putString("messageId", "m-1");
        assertTrue(receive(MessageReceiver.ACTION_NOTIFICATION_REMOVED, removed).contains("通知被删除: m-1"));

        Bundle inApp = new Bundle();
        inApp.putInt("openType", 2);
        inApp.putString("openUrl", "https://localhost/#/records");
        logged = receive(MessageReceiver.ACTION_NOTIFICATION_IN_APP, inApp);
        assertTrue(logged, logged.contains("- 打开类型: 2") && logged.contains("- 打开 URL: https://localhost/#/records"));
    }

    @Test
    public void aliyunStartsOnlyWhenConsentIsStoredAndOnlyOnce() throws Exception {
        MainApplication app = (MainApplication) TestApp.app();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // No consent is stored yet, so the call only logs and creates no channel.
        app.initAliyunIfPrivacyAccepted();
        assertTrue(logged("MainApplication", "用户尚未同意隐私协议"));
        assertNull(notifications.getNotificationChannel("aliyun_push_default"));

        // launchWithConsent stores consent and starts Aliyun. freshProcess then clears the
        // initialized flag and the channel is deleted, so the next call must rebuild it from
        // stored consent alone.
        TestApp.launchWithConsent();
        TestApp.freshProcess();
        notifications.deleteNotificationChannel("aliyun_push_default");
        app.initAliyunIfPrivacyAccepted();
        assertNotNull(notifications.getNotificationChannel("aliyun_push_default"));

        // Clearing the log isolates the repeat call: it must log the skip and must not create the
        // channel again.
        ShadowLog.clear();
        app.initAliyunIfPrivacyAccepted();
        assertTrue(logged("MainApplication", "已初始化，跳过重复初始化"));
        assertFalse(logged("MainApplication", "推送通知通道创建成功"));
    }
}
