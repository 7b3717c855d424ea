/*
 * Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push); see README. The push channel is not
 * rebuilt: this receiver takes the stand-in's own broadcasts, one action per callback, and turns them into
 * the callbacks an app's receiver overrides. Extras: title, summary, content, extras (a Bundle of strings),
 * messageId, openType, openActivity, openUrl.
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.alibaba.sdk.android.push.stub.MESSAGE";
    public static final String ACTION_NOTIFICATION = "com.alibaba.sdk.android.push.stub.NOTIFICATION";
    public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.sdk.android.push.stub.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_REMOVED = "com.alibaba.sdk.android.push.stub.NOTIFICATION_REMOVED";
    public static final String ACTION_NOTIFICATION_IN_APP = "com.alibaba.sdk.android.push.stub.NOTIFICATION_IN_APP";
    public static final String ACTION_NOTIFICATION_NO_ACTION =
            "com.alibaba.sdk.android.push.stub.NOTIFICATION_CLICKED_WITH_NO_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        Map<String, String> extras = null;
        Bundle bundle = intent.getBundleExtra("extras");
        if (bundle != null) {
            extras = new HashMap<>();
            for (String key : bundle.keySet()) {
                extras.put(key, bundle.getString(key));
            }
        }
        String extrasText = extras != null ? new JSONObject(extras).toString() : null;
        switch (action) {
            case ACTION_MESSAGE:
                onMessage(context, new CPushMessage(title, intent.getStringExtra("content")));
                break;
            case ACTION_NOTIFICATION:
                onNotification(context, title, summary, extras);
                break;
            case ACTION_NOTIFICATION_OPENED:
                onNotificationOpened(context, title, summary, extrasText);
                break;
            case ACTION_NOTIFICATION_REMOVED:
                onNotificationRemoved(context, intent.getStringExtra("messageId"));
                break;
            case ACTION_NOTIFICATION_IN_APP:
                onNotificationReceivedInApp(context, title, summary, extras, intent.getIntExtra("openType", 0),
                        intent.getStringExtra("openActivity"), intent.getStringExtra("openUrl"));
                break;
            case ACTION_NOTIFICATION_NO_ACTION:
                onNotificationClickedWithNoAction(context, title, summary, extrasText);
                break;
            default:
                break;
        }
    }

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extras);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extra);

    protected abstract void onNotificationRemoved(Context context, String messageId);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extras, int openType, String openActivity, String openUrl);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary,
            String extras);
}
