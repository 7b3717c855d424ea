/*
 * Receives callbacks from the Aliyun push SDK by overriding MessageReceiver hooks for data
 * messages and for notifications that are received, opened, removed, shown in-app or clicked
 * without an action. Each hook writes the payload fields to Logcat under one tag inside its own
 * try/catch, so a failure while reading a payload is logged instead of being thrown back into the
 * SDK's dispatch. Only onMessage goes further: it asks isAppForeground whether the app's main
 * process is in the foreground and logs which display path applies. The tag is the only shared
 * state.
 */
package cc.fss.health;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.List;
import java.util.Map;

/**
 * 阿里云推送消息接收器
 * 
 * 用于接收和处理来自阿里云推送服务的消息和通知
 */
public class AliyunPushMessageReceiver extends MessageReceiver {

    private static final String TAG = "AliyunPushMessageReceiver";

    /**
     * 接收推送的消息
     * 
     * @param context 上下文
     * @param message 推送消息对象
     */
    @Override
    protected void onMessage(Context context, CPushMessage message) {
        // A null message makes getTitle throw here; the catch below turns that into an error log.
        try {
            String title = message.getTitle();
            String content = message.getContent();
            
            Log.d(TAG, "收到推送消息:");
            Log.d(TAG, "- 标题: " + title);
            Log.d(TAG, "- 内容: " + content);
            
            // 检查应用是否在前台
            boolean isForeground = isAppForeground(context);
            
            if (isForeground) {
                Log.d(TAG, "App 处于前台，可以弹窗显示消息");
            } else {
                Log.d(TAG, "App 处于后台，可以显示通知");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "处理推送消息时发生异常: " + e.getMessage(), e);
        }
    }

    /**
     * 接收推送的通知
     * 
     * @param context 上下文
     * @param title 通知标题
     * @param summary 通知摘要
     * @param extras 通知携带的自定义键值对
     */
    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extras) {
        try {
            Log.d(TAG, "收到推送通知:");
            Log.d(TAG, "- 标题: " + title);
            Log.d(TAG, "- 摘要: " + summary);
            // extras may be null, so it is guarded and printed as 无 instead of calling toString on
            // null.
            Log.d(TAG, "- 扩展字段: " + (extras != null ? extras.toString() : "无"));
            
        } catch (Exception e) {
            Log.e(TAG, "处理推送通知时发生异常: " + e.getMessage(), e);
        }
    }

    /**
     * 通知被打开的回调
     * 
     * @param context 上下文
     * @param title 通知标题
     * @param summary 通知摘要
     * @param extra 通知携带的自定义字段
     */
    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extra) {
        try {
            Log.d(TAG, "通知被打开:");
            Log.d(TAG, "- 标题: " + title);
            Log.d(TAG, "- 摘要: " + summary);
            // extra is a plain String; a null value is concatenated as the text null rather than
            // throwing.
            Log.d(TAG, "- 扩展字段: " + extra);
            
        } catch (Exception e) {
            Log.e(TAG, "处理通知打开事件时发生异常: " + e.getMessage(), e);
        }
    }

    /**
     * 通知被删除的回调
     * 
     * @param context 上下文
     * @param messageId 消息 ID
     */
    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        try {
            Log.d(TAG, "通知被删除: " + messageId);
            
        } catch (Exception e) {
            Log.e(TAG, "处理通知删除事件时发生异常: " + e.getMessage(), e);
        }
    }

    /**
     * 带有扩展字段的应用内通知
     * 
     * @param context 上下文
     * @param title 通知标题
     * @param summary 通知摘要
     * @param extras 通知携带的自定义键值对
     * @param openType 打开方式
     * @param openActivity 打开的 Activity
     * @param openUrl 打开的 URL
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, 
                                               Map<String, String> extras, int openType, 
                                               String openActivity, String openUrl) {
        try {
            Log.d(TAG, "收到应用内通知:");
            Log.d(TAG, "- 标题: " + title);
            Log.d(TAG, "- 摘要: " + summary);
            // openType is logged as its raw int; nothing here maps it to a meaning.
            Log.d(TAG, "- 打开类型: " + openType);
            Log.d(TAG, "- 打开 Activity: " + openActivity);
            Log.d(TAG, "- 打开 URL: " + openUrl);
            
        } catch (Exception e) {
            Log.e(TAG, "处理应用内通知时发生异常: " + e.getMessage(), e);
        }
    }

    /**
     * 通知被点击但无操作的回调
     * 
     * @param context 上下文
     * @param title 通知标题
     * @param summary 通知摘要
     * @param extras 通知携带的自定义字段
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, 
                                                     String extras) {
        try {
            Log.d(TAG, "通知被点击但无操作:");
            Log.d(TAG, "- 标题: " + title);
            Log.d(TAG, "- 摘要: " + summary);
            Log.d(TAG, "- 扩展字段: " + extras);
            
        } catch (Exception e) {
            Log.e(TAG, "处理通知点击无操作事件时发生异常: " + e.getMessage(), e);
        }
    }

    /**
     * 判断应用是否在前台
     * 
     * @param context 上下文
     * @return true 表示应用在前台,false 表示在后台
     */
    private boolean isAppForeground(Context context) {
        // Any exception in the lookup, such as a null ActivityManager making
        // getRunningAppProcesses throw, is caught and falls through to the final return false.
        try {
            ActivityManager activityManager = 
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = 
                activityManager.getRunningAppProcesses();
            
            // getRunningAppProcesses can return null; treating that as background keeps the loop
            // from dereferencing it.
            if (runningAppProcesses == null) {
                return false;
            }
            
            String packageName = context.getPackageName();
            
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                // A process counts only when it is at foreground importance and its name equals
                // the package name exactly; for example a process named cc.fss.health:push at
                // foreground importance does not match, nor does cc.fss.health at visible
                // importance.
                if (processInfo.importance == 
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (processInfo.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
            
        } catch (Exception e) {
            // Logged without the throwable, so no stack trace appears for this failure.
            Log.e(TAG, "判断应用前台状态失败: " + e.getMessage());
        }
        
        // Reached when no process matches or after an exception, so background is the default
        // answer.
        return false;
    }
}
