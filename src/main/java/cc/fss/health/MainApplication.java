/*
 * Defers all cloud SDK setup until privacy consent, since onCreate adds nothing beyond the
 * framework call. Both public entry points lead into the synchronized initAliyunServicesIfNeeded:
 * initAliyunIfPrivacyAccepted checks the stored consent flag first, while
 * initAliyunAfterPrivacyConsent trusts its caller. A static volatile flag makes the notification
 * channel, APM startup and push setup run at most once per process, in that order. APM starts on
 * its own background thread, while push init runs on the caller's thread and device registration
 * follows 2 s later on the main looper. Every step catches and logs its own exceptions.
 */
package cc.fss.health;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.crash.ApmCrashAnalysisComponent;
import com.aliyun.emas.apm.mem.monitor.ApmMemMonitorComponent;
import com.aliyun.emas.apm.performance.ApmPerformanceComponent;
import com.aliyun.emas.apm.remote.log.ApmRemoteLogComponent;

public class MainApplication extends Application {

    /**
     * Must match MainActivity's constants, because both classes read the same preference.
     */
    public static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";
    public static final String PREFS_NAME = "privacy_prefs";
    /**
     * Static, so it holds for the whole process and resets only when the process restarts;
     * volatile makes the value written inside the synchronized method visible to any thread.
     */
    private static volatile boolean aliyunInitialized = false;
    private static final String TAG = "MainApplication";
    
    @Override
    public void onCreate() {
        // Cloud services start later through one of the two public init methods.
        super.onCreate();

        // 阿里云相关服务需在用户同意隐私协议后再初始化，这里不做初始化
    }
    
    /**
     * 初始化阿里云移动监控SDK
     * 监控功能包括：崩溃、性能、内存、远程日志
     */
    private void initAliyunApm() {
        // 在后台线程初始化，避免阻塞主线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread started for this call; an empty key or secret only logs an
                // error and skips the SDK entirely.
                try {
                    Log.d(TAG, "开始初始化阿里云移动监控 SDK...");
                    
                    // 验证配置是否完整
                    if (APP_KEY.isEmpty() || APP_SECRET.isEmpty()) {
                        Log.e(TAG, "❌ EMAS配置信息不完整，请检查配置");
                        return;
                    }
                    
                    // 配置移动监控组件
                    ApmOptions apmOptions = new ApmOptions.Builder()
                            // 设置主Application
                            .setApplication(MainApplication.this)
                            // 设置EMAS应用基本信息
                            .setAppKey(APP_KEY)
                            .setAppSecret(APP_SECRET)
                            .setAppRsaSecret(APP_RSA_SECRET)
                            // 启用崩溃分析组件
                            .addComponent(ApmCrashAnalysisComponent.class)
                            // 启用内存监控组件
                            .addComponent(ApmMemMonitorComponent.class)
                            // 启用远程日志组件
                            .addComponent(ApmRemoteLogComponent.class)
                            // 启用性能监控组件
                            .addComponent(ApmPerformanceComponent.class)
                            // 开启SDK日志输出
                            .openDebug(true)
                            .build();
                    
                    // 预启动SDK
                    Apm.preStart(apmOptions);
                    
                    // preStart receives the options and must come before start.
                    Log.d(TAG, "✅ 阿里云移动监控 SDK 预启动配置完成");
                    
                    // 启动SDK
                    Apm.start();
                    
                    Log.d(TAG, "✅ 阿里云移动监控 SDK 启动成功");
                    Log.i(TAG, "移动监控功能状态:");
                    Log.i(TAG, "- 崩溃分析: 启用");
                    Log.i(TAG, "- 性能分析: 启用");
                    Log.i(TAG, "- 远程日志: 启用");
                    Log.i(TAG, "- 内存分析: 启用");
                    // The key is written to the log at info level.
                    Log.i(TAG, "- AppKey: " + APP_KEY);
                    
                } catch (Exception e) {
                    Log.e(TAG, "❌ 初始化阿里云移动监控 SDK 时发生异常: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    // 阿里云 EMAS 配置
    private static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * APP_KEY and APP_SECRET are used by both APM and push, while APP_RSA_SECRET is used only by
     * APM.
     */
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String APP_RSA_SECRET = "YOUR_APP_RSA_SECRET";
    
    /**
     * 初始化阿里云移动推送 SDK
     */
    private void initAliyunPush() {
        // Runs synchronously on whatever thread calls initAliyunServicesIfNeeded; when reached
        // from MainActivity.onCreate that is the main thread.
        try {
            Log.d(TAG, "开始初始化阿里云移动推送 SDK...");
            
            // 使用 PushServiceFactory 初始化推送服务
            PushInitConfig config = new PushInitConfig.Builder()
                    .application(this)
                    .appKey(APP_KEY)
                    .appSecret(APP_SECRET)
                    .build();
            
            PushServiceFactory.init(config);
            
            Log.d(TAG, "✅ 阿里云移动推送 SDK 初始化完成");
            
            // 延迟获取推送服务并注册，确保初始化完成
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 2000 ms after init on the main looper; an exception here is logged
                    // separately from init failures and does not undo the init.
                    try {
                        // 获取推送服务
                        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
                        pushService.setLogLevel(2);
                
                        // 注册推送服务
                        pushService.register(MainApplication.this, new CommonCallback() {
                            @Override
                            public void onSuccess(String response) {
                                Log.d(TAG, "✅ 阿里云移动推送 SDK 注册成功: " + response);
                                // The device ID is read only inside the success callback, after
                                // registration has completed.
                                String deviceId = pushService.getDeviceId();
                                Log.d(TAG, "设备 ID: " + deviceId);
                            }

                            @Override
                            public void onFailed(String errorCode, String errorMessage) {
                                Log.e(TAG, "❌ 阿里云移动推送 SDK 注册失败: " + errorCode + " - " + errorMessage);
                            }
                        });
                        
                    } catch (Exception e) {
                        Log.e(TAG, "❌ 注册推送服务时发生异常: " + e.getMessage(), e);
                    }
                }
            }, 2000); // 延迟 2 秒后注册，确保 SDK 初始化完成
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 初始化阿里云移动推送 SDK 时发生异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 创建推送通知通道（Android 8.0+ 必需）
     */
    private void createPushNotificationChannel() {
        try {
            NotificationManager notificationManager = 
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            
            String channelId = "aliyun_push_default";
            String channelName = "阿里云推送";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            
            // IMPORTANCE_HIGH lets notifications on this channel make sound and appear as heads-up
            // alerts.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription("阿里云推送通知渠道");
            channel.enableLights(true);
            channel.setLightColor(0xFFFF0000); // 红色灯光
            channel.enableVibration(true);
            // Entries alternate wait and vibrate times in milliseconds, starting with a wait: wait
            // 100, vibrate 200, wait 300, vibrate 400, and so on for 2800 ms in all.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // Passing null audio attributes leaves the channel with the platform's default
            // attributes for the default notification sound.
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);
            channel.setShowBadge(true);
            
            notificationManager.createNotificationChannel(channel);
            
            Log.d(TAG, "✅ 推送通知通道创建成功: " + channelId);
        } catch (Exception e) {
            Log.e(TAG, "❌ 创建推送通知通道失败: " + e.getMessage(), e);
        }
    }

        
    /**
     * 如果用户已同意隐私协议，则初始化阿里云相关服务
     */
    public void initAliyunIfPrivacyAccepted() {
        // The catch covers both reading preferences and any exception escaping
        // initAliyunServicesIfNeeded.
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // An absent key counts as not accepted, matching MainActivity's check.
            boolean isAccepted = prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false);
            if (!isAccepted) {
                // 未同意隐私协议，不初始化阿里云相关服务
                Log.i(TAG, "用户尚未同意隐私协议，暂不初始化阿里云相关服务");
                return;
            }
            initAliyunServicesIfNeeded();
        } catch (Exception e) {
            Log.e(TAG, "检查隐私同意状态或初始化阿里云服务时发生异常", e);
        }
    }

    /**
     * 用户同意隐私协议后，立即初始化阿里云相关服务
     */
    public void initAliyunAfterPrivacyConsent() {
        // Does not read the stored flag; MainActivity calls it only after its own consent check
        // has passed.
        initAliyunServicesIfNeeded();
    }

    /**
     * synchronized stops two concurrent callers from both seeing false and starting the services
     * twice.
     */
    private synchronized void initAliyunServicesIfNeeded() {
        if (aliyunInitialized) {
            Log.d(TAG, "阿里云相关服务已初始化，跳过重复初始化");
            return;
        }
        // Set before the three steps run, so a step that fails is not attempted again in this
        // process.
        aliyunInitialized = true;
        // The channel is created before push registration, so notifications that arrive after
        // registration have a channel.
        createPushNotificationChannel();
        initAliyunApm();
        initAliyunPush();
    }
}
