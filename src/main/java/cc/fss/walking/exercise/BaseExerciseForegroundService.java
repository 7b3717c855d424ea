/*
 * Tracks one workout in an abstract Android foreground service. Subclasses start and stop location
 * updates and pass each fix to updateLocation, which adds up distance, recomputes average pace and
 * a MET-based calorie estimate, and refreshes the notification. The same call broadcasts stats at
 * most every 5 s, closes per-minute buckets and speaks progress every 2 minutes. A step-counter
 * listener feeds the steps for the current minute. onStartCommand routes start, stop, mute,
 * getStats and speak requests: startTracking resets state and holds a partial wake lock, and
 * stopTracking releases it and speaks a summary. A random check based on distance and pace can
 * require an identity verification with a 70-second deadline, whose countdown a main-looper timer
 * broadcasts each second; screen broadcasts show or hide a one-pixel overlay.
 */
package cc.fss.walking.exercise;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 基础运动追踪服务
 * 提供通用的运动数据追踪功能，支持不同运动类型的扩展
 */
public abstract class BaseExerciseForegroundService extends Service {
    private static final String TAG = "BaseExerciseService";
    protected static final String CHANNEL_ID = "exercise_tracking_channel";
    protected static final int NOTIFICATION_ID = 1001;
    /**
     * Serves both as the bucket size for per-minute stats (times are floored to a multiple of it)
     * and as the divisor that turns milliseconds into minutes when pace is computed.
     */
    protected static final long MINUTE_IN_MILLIS = 60000; // 1分钟的毫秒数
    /**
     * 120,000 ms. updateLocation compares it with lastAnnouncementTime, so an announcement can
     * only happen when a location fix arrives after the interval has passed, not on a timer.
     */
    protected static final long ANNOUNCEMENT_INTERVAL = 2 * 60 * 1000; // 2分钟播报一次
    /**
     * Throttles only the broadcastStats call in updateLocation; the notification is still rebuilt
     * on every accepted fix and every step increase.
     */
    protected static final long STATS_UPDATE_THROTTLE = 5000; // 统计数据更新节流间隔(5秒)
    /**
     * After each start, the first two fixes passed to updateLocation are dropped before they reach
     * locationHistory or the distance total.
     */
    protected static final int INITIAL_LOCATION_SKIP_COUNT = 2; // 初始跳过的定位点数量

    // 运动状态
    protected AtomicBoolean isMuted = new AtomicBoolean(false);
    /**
     * Set from the start intent and copied into every stats snapshot; checkStudentVerification
     * does not read it.
     */
    protected AtomicBoolean isStudentMode = new AtomicBoolean(false);
    /**
     * True while a verification is required. It is set by the random draw in
     * checkStudentVerification or from outside through setVerificationRequired, and cleared by
     * resetStats and resetVerificationState.
     */
    protected AtomicBoolean shouldVerify = new AtomicBoolean(false);
    /**
     * Once setVerificationRequired has run, checkStudentVerification returns before any local draw
     * until resetVerificationState or resetStats clears this flag.
     */
    protected AtomicBoolean hasSetVerification = new AtomicBoolean(false);
    protected Random random = new Random();

    // 基础数据
    protected AtomicLong startTime = new AtomicLong(0);
    /**
     * Kilometres, summed from straight-line distances between consecutive stored fixes.
     */
    protected AtomicReference<Double> totalDistance = new AtomicReference<>(0.0);
    /**
     * Last cumulative reading of the step counter. Zero means no baseline yet, so the first sensor
     * event after a start only records it.
     */
    protected AtomicInteger lastStepCount = new AtomicInteger(0);
    /**
     * Steps counted since the last saveMinuteStats, which moves them into a bucket and sets this
     * back to zero.
     */
    protected AtomicInteger currentMinuteSteps = new AtomicInteger(0);
    /**
     * Replaced, not added to, on each fix from the MET value and the time the stored fixes span.
     */
    protected AtomicReference<Double> totalCalories = new AtomicReference<>(0.0);
    /**
     * Minutes per kilometre over the whole stored track; it also decides the MET band and whether
     * a verification draw can happen.
     */
    protected AtomicReference<Double> currentPace = new AtomicReference<>(0.0);

    // 位置和统计
    protected List<Location> locationHistory = new ArrayList<>();
    /**
     * Keyed by minute-aligned epoch milliseconds, so a second save within the same minute replaces
     * the first.
     */
    protected ConcurrentHashMap<Long, MinuteStats> minuteStatsMap = new ConcurrentHashMap<>();

    // 状态跟踪
    protected AtomicInteger skippedInitialLocations = new AtomicInteger(0);
    /**
     * This and the next two are set to 0 by startTracking. The first accepted fix then sees a gap
     * of at least each threshold, so it broadcasts, saves a minute bucket and announces at once.
     */
    protected AtomicLong lastStatsUpdateTime = new AtomicLong(0);
    protected AtomicLong lastMinuteStatsTime = new AtomicLong(0);
    protected AtomicLong lastAnnouncementTime = new AtomicLong(0);

    // 系统服务
    protected PowerManager.WakeLock wakeLock;
    /**
     * Created asynchronously by initTTS. It is set to null only in onDestroy, which lets speak
     * build a new engine later.
     */
    protected TextToSpeech tts;
    /**
     * Turns true only after the engine has started and Chinese is available. Until then speak
     * queues texts instead of sending them to the engine.
     */
    private AtomicBoolean isTTSReady = new AtomicBoolean(false);
    /**
     * Texts spoken before the engine is ready; the init callback drains them. Muted texts never
     * enter the queue.
     */
    private final Queue<String> pendingAnnouncements = new LinkedList<>();
    // Set by a stop request whose closing summary is being spoken; the service stops once it ends.
    private final AtomicBoolean stopAfterSpeech = new AtomicBoolean(false);
    protected Vibrator vibrator;
    private AlarmManager alarmManager;
    private PendingIntent announcementPendingIntent;
    private WindowManager windowManager;
    /**
     * The one-pixel overlay while it is attached; null otherwise.
     */
    private View lockScreenView;
    private AtomicBoolean isLockScreenViewVisible = new AtomicBoolean(false);
    /**
     * Separate from wakeLock. It keeps the screen on while the overlay is shown.
     */
    private PowerManager.WakeLock lockScreenWakeLock;
    protected AudioManager audioManager;
    /**
     * Its body ignores focus changes. It exists because requestAudioFocus and abandonAudioFocus
     * need the same listener object to pair a request with its release.
     */
    protected AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    /**
     * Intent action for speaking the text carried in EXTRA_TEXT without the "action" extra;
     * onStartCommand handles it through speak, so mute and queuing apply.
     */
    public static final String ACTION_SPEAK = "cc.fss.walking.exercise.ACTION_SPEAK";
    public static final String EXTRA_TEXT = "text";
    // 传感器
    protected SensorManager sensorManager;
    protected Sensor stepSensor;

    // 屏幕状态监听
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Screen receiver received action: " + action);

            if (action == null)
                return;

            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    Log.d(TAG, "Screen turned off, showing lock screen view");
                    // A Handler made without a looper uses the current thread's looper, which is
                    // the main thread for a receiver registered this way, so the overlay is added
                    // on the main thread.
                    new Handler().postDelayed(() -> {
                        showLockScreenView();
                    }, 500);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    Log.d(TAG, "Screen turned on, checking lock screen view status");
                    // showLockScreenView makes the same visibility check itself; this one only
                    // avoids the call and logs which case applied.
                    if (!isLockScreenViewVisible.get()) {
                        Log.d(TAG, "Lock screen view not visible, showing it");
                        showLockScreenView();
                    } else {
                        Log.d(TAG, "Lock screen view already visible");
                    }
                    break;
                case Intent.ACTION_USER_PRESENT:
                    Log.d(TAG, "User unlocked device, hiding lock screen view");
                    hideLockScreenView();
                    break;
            }
        }
    };

    // 验证状态和超时相关变量
    protected AtomicReference<Double> currentVerificationProb = new AtomicReference<>(0.0);
    /**
     * Zero means no deadline. Otherwise it is an epoch time 70 s after the verification was
     * required; updateCountdown compares it with the clock each second.
     */
    protected AtomicLong verificationTimeoutAt = new AtomicLong(0); // 验证超时截止时间
    protected AtomicBoolean isVerificationTimeoutConfirmed = new AtomicBoolean(false); // 是否已确认超时并跳过测试
    protected AtomicBoolean isVerificationTimeout = new AtomicBoolean(false); // 是否已超时
    /**
     * Whole seconds left, rewritten on each countdown tick and set to 0 once the deadline passes
     * or no verification is needed.
     */
    protected AtomicInteger verificationTimeoutCountdown = new AtomicInteger(0); // 超时倒计时（秒）
    /**
     * First time a verification became required in this session; 0 until then. Later requirements
     * do not move it.
     */
    protected AtomicLong verificationRequiredAt = new AtomicLong(0); // 验证要求时间戳
    protected AtomicBoolean isVerificationRequiredNotified = new AtomicBoolean(false); // 是否已通知验证要求
    protected AtomicLong verificationRequiredNotifiedAt = new AtomicLong(0); // 验证要求通知时间
    protected AtomicLong verificationTime = new AtomicLong(0); // 验证完成时间（不是超时时间）
    /**
     * Null while no result has come in. The first non-null value stops the countdown broadcasts
     * and any further local verification draws.
     */
    protected AtomicReference<Boolean> verificationResult = new AtomicReference<>(null); // 验证结果
    protected AtomicReference<String> verificationFailureReason = new AtomicReference<>(null); // 验证失败原因
    /**
     * Set through setExerciseType. A null value is broadcast as -1.
     */
    protected AtomicReference<Integer> exerciseTypeRef = new AtomicReference<>(null);
    /**
     * Set through setVerificationPhoto. Broadcasts carry only a flag saying whether it is present,
     * never the string itself.
     */
    protected AtomicReference<String> verificationPhotoRef = new AtomicReference<>(null);

    /**
     * Runs on the main looper. The runnable built in onCreate reposts itself every
     * COUNTDOWN_INTERVAL once startTracking has posted it.
     */
    private Handler countdownHandler;
    private Runnable countdownRunnable;

    private static final long COUNTDOWN_INTERVAL = 1000;

    // 每分钟统计数据类
    protected static class MinuteStats {
        long timestamp;
        int steps;
        double distance;
        double pace;

        MinuteStats(long timestamp) {
            this.timestamp = timestamp;
            this.steps = 0;
            this.distance = 0.0;
            this.pace = 0.0;
        }
    }

    // 获取当前验证概率
    public double getCurrentVerificationProb() {
        return currentVerificationProb.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: Initializing base service");
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // 初始化基础服务
        initializeBaseServices();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // 初始化音频管理器
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // 创建音频焦点变化监听器
        audioFocusChangeListener = focusChange -> {
        };

        // 初始化TTS
        initTTS();

        // 注册屏幕状态监听
        registerScreenReceiver();

        // 初始化倒计时Handler
        countdownHandler = new Handler(Looper.getMainLooper());
        // Each run reschedules itself after updateCountdown returns, so ticks continue until
        // removeCallbacks in stopTracking or onDestroy. That is also why updateCountdown catches
        // its own exceptions: a throw would skip the repost.
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                updateCountdown();
                countdownHandler.postDelayed(this, COUNTDOWN_INTERVAL);
            }
        };

        // 在服务创建时请求忽略电池优化
        requestIgnoreBatteryOptimization();

        Log.d(TAG, "onCreate: Service initialization completed");
    }

    /**
     * getDefaultSensor returns null when the device has no step counter, so stepSensor can be null
     * here; subclasses may override this to set up more.
     */
    protected void initializeBaseServices() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    /**
     * Returns at once when an engine exists, so the repeated calls from speak never create a
     * second one. On success the callback sets Chinese, installs the progress listener and drains
     * the pending queue; on any failure isTTSReady stays false.
     */
    private void initTTS() {
        if (tts != null) {
            return; // 如果已经初始化，直接返回
        }
        // 初始化 TTS
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(Locale.CHINESE);
                // In this case isTTSReady stays false, so every later speak only adds to
                // pendingAnnouncements.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(TAG, "Chinese language is not supported");
                } else {
                    tts.setSpeechRate(1.0f);
                    // Set before the queue is drained below, because speakInternal refuses texts
                    // while isTTSReady is false.
                    isTTSReady.set(true);
                    Log.d(TAG, "TTS initialized successfully");
                    // 设置完成监听器
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            // 语音播放完成，释放音频焦点
                            if (audioManager != null && audioFocusChangeListener != null) {
                                audioManager.abandonAudioFocus(audioFocusChangeListener);
                            }
                            if (stopAfterSpeech.get()) {
                                stopSelf();
                            }
                        }

                        @Override
                        public void onError(String utteranceId) {
                            // 语音播放错误，释放音频焦点
                            if (audioManager != null && audioFocusChangeListener != null) {
                                audioManager.abandonAudioFocus(audioFocusChangeListener);
                            }
                            if (stopAfterSpeech.get()) {
                                stopSelf();
                            }
                        }
                    });
                    // TTS 初始化完成后，播放所有待处理的消息
                    while (!pendingAnnouncements.isEmpty()) {
                        String text = pendingAnnouncements.poll();
                        if (text != null) {
                            speakInternal(text);
                        }
                    }
                }
            } else {
                Log.e(TAG, "TTS initialization failed with status: " + status);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("action")) {
            String action = intent.getStringExtra("action");
            if ("start".equals(action)) {
                // The starter says whether this is student mode; a start that doesn't say is one.
                isStudentMode.set(intent.getBooleanExtra("isStudentMode", true));
                startTracking();
            } else if ("stop".equals(action)) {
                stopTracking();
                // onDestroy shuts the speech engine down, so while the closing summary is being
                // spoken the service stops only when it ends.
                if (isTTSReady.get() && !isMuted.get()) {
                    stopAfterSpeech.set(true);
                } else {
                    stopSelf();
                }
                // Returning here skips the permission check and startForeground below.
                return START_NOT_STICKY; // 停止服务后不再重启
            } else if ("mute".equals(action)) {
                boolean muted = intent.getBooleanExtra("muted", false);
                isMuted.set(muted);
                Log.d(TAG, "Mute state changed to: " + isMuted.get());
            } else if ("getStats".equals(action)) {
                broadcastStats();
            }
        } else if (intent != null && ACTION_SPEAK.equals(intent.getAction())) {
            String text = intent.getStringExtra(EXTRA_TEXT);
            if (text != null) {
                speak(text);
            }
        }

        // 检查位置权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Location permission not granted, cannot start foreground service");
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // 创建通知渠道
        createNotificationChannel();

        // 启动为前台服务
        Notification notification = createNotification();
        // From Android 11 the foreground type is passed explicitly as location; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // When the system recreates the service it may deliver a null intent. Neither branch above
        // runs then, so the notification returns but tracking does not restart.
        return START_STICKY; // 当服务被终止时，系统会尝试重新创建服务
    }

    /**
     * Resets step counters, throttle times and verification flags. It then starts the countdown,
     * takes a wake lock, and starts location and step sources before recording startTime.
     * Distance, calories, the track and shouldVerify are not cleared here; stopTracking clears
     * them through resetStats.
     */
    protected void startTracking() {
        // 重置状态
        stopAfterSpeech.set(false);
        minuteStatsMap.clear();
        lastStepCount.set(0);
        currentMinuteSteps.set(0);
        lastStatsUpdateTime.set(0);
        lastMinuteStatsTime.set(0);
        lastAnnouncementTime.set(0);

        // 重置验证和超时相关状态
        skippedInitialLocations.set(0);
        isVerificationTimeoutConfirmed.set(false);
        isVerificationTimeout.set(false);
        verificationTimeoutCountdown.set(0);
        isVerificationRequiredNotified.set(false);
        verificationRequiredNotifiedAt.set(0);
        verificationTime.set(0);
        verificationResult.set(null);
        verificationFailureReason.set(null);

        // 启动倒计时定时器
        if (countdownHandler != null && countdownRunnable != null) {
            // post runs the first tick on the next main-loop pass, without waiting a second.
            countdownHandler.post(countdownRunnable);
            Log.d(TAG, "Countdown timer started");
        }

        // 获取WakeLock以保持CPU运行和定位服务
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // This has no timeout and stays held until stopTracking or onDestroy releases it. A lock
        // from an earlier start is released first, so a repeated start does not leak it.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExerciseApp:ExerciseWakeLock");
        wakeLock.acquire();

        // 开始位置更新
        startLocationUpdates();

        // 开始步数计数
        startStepCounting();

        // getCurrentStats measures duration from this value, so it must be set for every start.
        startTime.set(System.currentTimeMillis());
        speak("开始记录运动数据，加油！");
    }

    protected void startStepCounting() {
        sensorManager.registerListener(stepCounterListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * TYPE_STEP_COUNTER reports a cumulative count, and only positive differences are added.
     * Readings 5000 then 5012 record 5000 as the baseline and then add 12 steps. A lower or equal
     * reading is ignored and the baseline stays where it was.
     */
    protected final SensorEventListener stepCounterListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int currentSteps = (int) event.values[0];
            if (lastStepCount.get() == 0) {
                lastStepCount.set(currentSteps);
                return;
            }

            int deltaSteps = currentSteps - lastStepCount.get();
            if (deltaSteps > 0) {
                currentMinuteSteps.addAndGet(deltaSteps);
                lastStepCount.set(currentSteps);
                // Each step increase rebuilds the notification.
                updateNotification();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Handles each fix in a set order: skip the first two, add distance and check verification,
     * store the fix, then recompute pace and calories. After that it refreshes the notification,
     * broadcasts (throttled), closes a minute bucket, announces and updates the overlay.
     */
    protected void updateLocation(Location location) {
        // 跳过初始的几个位置点
        if (skippedInitialLocations.get() < INITIAL_LOCATION_SKIP_COUNT) {
            skippedInitialLocations.incrementAndGet();
            Log.d(TAG, "Skipping initial location point " + skippedInitialLocations.get() + "/"
                    + INITIAL_LOCATION_SKIP_COUNT);
            return;
        }

        // Distance grows only from the second stored fix on, and the verification check runs after
        // each such increment with the new total in kilometres.
        if (!locationHistory.isEmpty()) {
            Location lastLocation = locationHistory.get(locationHistory.size() - 1);
            float[] results = new float[1];
            Location.distanceBetween(
                    lastLocation.getLatitude(), lastLocation.getLongitude(),
                    location.getLatitude(), location.getLongitude(),
                    results);
            totalDistance.updateAndGet(d -> d + results[0] / 1000f);
            checkStudentVerification(totalDistance.get());
        }
        locationHistory.add(location);

        int size = locationHistory.size();
        // Pace uses the whole stored track: summed segment kilometres against the time between the
        // first and last fix. For two fixes 600 s apart and 1 km apart, 600000 / 60000 / 1 = 10
        // min/km.
        if (size >= 2) {
            // 根据全部轨迹点计算平均配速
            double totalTime = 0;
            double totalDist = 0;

            for (int i = 1; i < locationHistory.size(); i++) {
                Location loc1 = locationHistory.get(i - 1);
                Location loc2 = locationHistory.get(i);
                totalDist += loc1.distanceTo(loc2) / 1000f;
                long timeDiff = loc2.getTime() - loc1.getTime();
                totalTime += timeDiff;
            }

            // Equal timestamps or no movement leave pace and calories at their previous values.
            if (totalTime > 0 && totalDist > 0) {
                double paceMinutesPerKm = (totalTime / MINUTE_IN_MILLIS) / totalDist;
                currentPace.set(paceMinutesPerKm);

                // Higher pace means slower movement, so the bands run from slowest to fastest. A
                // pace of 7 min/km fails the 12, 10 and 8 tests and gets 6.5.
                double met;
                if (paceMinutesPerKm >= 12) {
                    met = 2.5; // 慢走
                } else if (paceMinutesPerKm >= 10) {
                    met = 3.5; // 中等速度步行
                } else if (paceMinutesPerKm >= 8) {
                    met = 4.5; // 快走
                } else if (paceMinutesPerKm >= 6) {
                    met = 6.5; // 慢跑
                } else if (paceMinutesPerKm >= 5) {
                    met = 7.5; // 中速跑
                } else {
                    met = 9.0; // 快跑
                }

                // 计算总时长（小时）
                double totalHours = totalTime / (60 * 60 * 1000);
                // Calories equal MET × 60 × hours spanned by the fixes, not wall-clock time. For
                // example, 6.5 × 60 × 0.5 h gives 195.
                double caloriesBurned = met * 60 * totalHours;
                totalCalories.set(caloriesBurned);
            }
        }

        long currentTime = System.currentTimeMillis();

        // 更新通知和广播
        updateNotification(); // 每次定位更新都刷新通知

        if (currentTime - lastStatsUpdateTime.get() >= STATS_UPDATE_THROTTLE) {
            broadcastStats(); // 节流广播，减少UI更新频率
            lastStatsUpdateTime.set(currentTime);
        }

        // 检查是否需要保存分钟统计
        long currentMinute = currentTime / MINUTE_IN_MILLIS * MINUTE_IN_MILLIS;
        if (currentMinute > lastMinuteStatsTime.get()) {
            saveMinuteStats();
            lastMinuteStatsTime.set(currentMinute);
        }

        // 检查是否需要播报进度
        if (currentTime - lastAnnouncementTime.get() >= ANNOUNCEMENT_INTERVAL) {
            if (!isMuted.get()) {
                announceProgress();
            }
            lastAnnouncementTime.set(currentTime);
        }

        // 更新锁屏视图
        if (isLockScreenViewVisible.get()) {
            updateLockScreenView();
        }
    }

    /**
     * Distance is spoken to one decimal. Pace is split into whole minutes and seconds: 6.75
     * becomes 6 minutes and (0.75 × 60) = 45 seconds.
     */
    protected void announceProgress() {
        if (isMuted.get()) {
            Log.d(TAG, "Skipping progress announcement (muted)");
            return;
        }

        ExerciseStats stats = getCurrentStats();
        speak(String.format(Locale.CHINESE, "您已运动%.1f公里，配速%d分%d秒", stats.distance, (int) stats.pace,
                (int) ((stats.pace % 1) * 60)));
    }

    /**
     * The bucket takes the current minute as its key and all steps since the last save. Distance
     * comes from fixes stamped within the last 60 s. With 0.2 km, pace is 1 / 0.2 = 5.0. If no
     * fixes exist, distance and pace stay 0.
     */
    protected void saveMinuteStats() {
        long currentMinute = System.currentTimeMillis() / MINUTE_IN_MILLIS * MINUTE_IN_MILLIS;
        MinuteStats minuteStats = new MinuteStats(currentMinute);
        minuteStats.steps = currentMinuteSteps.get();

        if (!locationHistory.isEmpty()) {
            List<Location> lastMinuteLocations = getLocationsInLastMinute();
            minuteStats.distance = calculateDistance(lastMinuteLocations);
            if (minuteStats.distance > 0) {
                minuteStats.pace = 1 / minuteStats.distance;
            }
        }

        minuteStatsMap.put(currentMinute, minuteStats);
        currentMinuteSteps.set(0);
    }

    /**
     * Compares each fix's own time with the device clock and keeps only fixes strictly newer than
     * 60 s ago.
     */
    protected List<Location> getLocationsInLastMinute() {
        long oneMinuteAgo = System.currentTimeMillis() - MINUTE_IN_MILLIS;
        List<Location> recentLocations = new ArrayList<>();
        for (Location loc : locationHistory) {
            if (loc.getTime() > oneMinuteAgo) {
                recentLocations.add(loc);
            }
        }
        return recentLocations;
    }

    /**
     * Returns kilometres along the list in its given order; fewer than two points give 0.
     */
    protected double calculateDistance(List<Location> locations) {
        if (locations.size() < 2)
            return 0;

        double totalDistance = 0;
        for (int i = 1; i < locations.size(); i++) {
            Location loc1 = locations.get(i - 1);
            Location loc2 = locations.get(i);
            float[] results = new float[1];
            Location.distanceBetween(
                    loc1.getLatitude(), loc1.getLongitude(),
                    loc2.getLatitude(), loc2.getLongitude(),
                    results);
            totalDistance += results[0] / 1000f;
        }
        return totalDistance;
    }

    // 需要子类实现的抽象方法
    protected abstract void startLocationUpdates();

    /**
     * Called from both stopTracking and onDestroy, so it can run twice for one session.
     */
    protected abstract void stopLocationUpdates();

    /**
     * Stops all data sources first so nothing changes the totals while the summary is built. It
     * then stops the countdown, clears verification timing, releases the wake lock, speaks the
     * summary, clears the saved snapshot and resets session data.
     */
    protected void stopTracking() {
        stopLocationUpdates();
        // 注销步数传感器监听
        sensorManager.unregisterListener(stepCounterListener);

        // 停止倒计时定时器
        if (countdownHandler != null && countdownRunnable != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
            Log.d(TAG, "Countdown timer stopped");
        }

        // 清除验证超时相关状态
        clearVerificationTimeout();

        // 释放WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (alarmManager != null && announcementPendingIntent != null) {
            alarmManager.cancel(announcementPendingIntent);
            announcementPendingIntent = null;
            Log.d(TAG, "Cancelled all announcements");
        }
        // 播放运动结束语音
        ExerciseStats stats = getCurrentStats();
        speak(String.format(Locale.CHINESE, "本次运动结束，总共运动%.2f公里，做得很好！", stats.distance));
        // Pairs with the saveSnapshot call in broadcastStats.
        ExerciseTracking.clearSnapshot(this);

        // 重置历史数据（为下次运动做准备）
        resetStats();

        if (audioManager != null && audioFocusChangeListener != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    // 改进语音播放方法
    protected void speak(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }

        // 如果该控制器被静音，直接跳过
        if (isMuted.get()) {
            Log.d(TAG, "Skipped speaking (muted): " + text);
            return;
        }

        // 如果TTS未准备好，将消息加入队列
        if (!isTTSReady.get()) {
            Log.d(TAG, "TTS not ready, queuing announcement: " + text);
            pendingAnnouncements.offer(text);

            // 确保TTS正在初始化
            if (tts == null) {
                initTTS();
            }
            return;
        }

        speakInternal(text);
    }

    /**
     * Asks for transient focus on the music stream before speaking. A refusal is only logged, and
     * speech still starts. QUEUE_FLUSH cuts off whatever the engine was saying.
     */
    private void speakInternal(String text) {
        if (tts != null && isTTSReady.get()) {
            // 请求音频焦点
            if (audioManager != null && audioFocusChangeListener != null) {
                int result = audioManager.requestAudioFocus(
                        audioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.e(TAG, "Failed to gain audio focus");
                }
            }

            // 立即播放，打断正在播放的语音
            try {
                String utteranceId = "announcement_" + System.currentTimeMillis();
                int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                if (result == TextToSpeech.SUCCESS) {
                    Log.d(TAG, "Speaking: " + text);
                } else {
                    Log.e(TAG, "Failed to speak, error code: " + result);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while speaking: " + e.getMessage());
            }
        } else {
            Log.e(TAG, "Attempted to speak but TTS is not ready");
        }
    }

    /**
     * Clears session totals, the track, minute buckets and verification flags. Step counters,
     * startTime and verificationTimeoutAt are left alone; startTracking and
     * clearVerificationTimeout handle those.
     */
    protected void resetStats() {
        totalDistance.set(0.0);
        totalCalories.set(0.0);
        currentPace.set(0.0);
        locationHistory.clear();
        minuteStatsMap.clear();

        // 重置学生认证相关状态
        shouldVerify.set(false);
        hasSetVerification.set(false);
        verificationRequiredAt.set(0);
        isVerificationRequiredNotified.set(false);
        verificationRequiredNotifiedAt.set(0);
        verificationTime.set(0);
        verificationResult.set(null);
        verificationFailureReason.set(null);
        skippedInitialLocations.set(0);
        exerciseTypeRef.set(null);
        verificationPhotoRef.set(null);
    }

    /**
     * 获取运动开始时间
     * 
     * @return 运动开始时间的时间戳（毫秒）
     */
    public long getStartTime() {
        return startTime.get();
    }

    /**
     * Builds a snapshot. Distance is rounded to two decimals: 1.234 km becomes 1.23. Duration
     * counts seconds since startTime, and pace here is wall-clock time over that rounded distance:
     * 600 s over 1.23 km gives 8.13 min/km. This pace differs from currentPace, which uses fix
     * times.
     */
    protected ExerciseStats getCurrentStats() {
        ExerciseStats stats = new ExerciseStats();
        stats.distance = Math.round(totalDistance.get() * 100.0) / 100.0; // 保留小数点后两位
        stats.duration = (System.currentTimeMillis() - startTime.get()) / 1000.0;
        stats.calories = totalCalories.get();
        if (stats.distance > 0) {
            double pace = stats.duration / 60.0 / stats.distance;
            stats.pace = Math.round(pace * 100.0) / 100.0; // 保留小数点后两位
        }

        // 计算总步数
        int totalSteps = minuteStatsMap.values().stream().mapToInt(m -> m.steps).sum();
        totalSteps += currentMinuteSteps.get();

        // 计算步频（步/分钟）
        if (stats.duration > 0) {
            double stepFrequency = 0.0;
            double durationMinutes = stats.duration / 60.0;

            if (durationMinutes > 0) {
                stepFrequency = totalSteps / durationMinutes;
                stats.stepFrequency = Math.round(stepFrequency * 100.0) / 100.0; // 保留小数点后两位
            } else {
                stats.stepFrequency = 0.0;
            }
        } else {
            stats.stepFrequency = 0.0;
        }

        // 计算步幅（米/步）
        if (totalSteps > 0) {
            // 总距离（米）/ 总步数
            stats.stepStride = Math.round((stats.distance * 1000) / totalSteps * 100.0) / 100.0; // 保留小数点后两位
        }

        // 计算分钟统计
        for (MinuteStats minuteStats : minuteStatsMap.values()) {
            // 计算每分钟步频
            double stepFrequency = minuteStats.steps > 0 ? minuteStats.steps : 0;
            // 每分钟步幅：使用每分钟的距离和步数
            double stepStride = 0.0;
            if (minuteStats.steps > 0) {
                // 每分钟距离（米）/ 每分钟步数
                stepStride = (minuteStats.distance * 1000) / minuteStats.steps;
            }
            // 计算每分钟速度
            double speed = minuteStats.pace > 0 ? 60.0 / minuteStats.pace : 0.0;

            // 四舍五入处理
            int roundedSteps = Math.round(minuteStats.steps);
            double roundedDistance = minuteStats.distance;
            double roundedPace = Math.round(minuteStats.pace * 100.0) / 100.0;
            double roundedStepFrequency = Math.round(stepFrequency * 100.0) / 100.0;
            double roundedStepStride = Math.round(stepStride * 100.0) / 100.0;
            double roundedSpeed = Math.round(speed * 100.0) / 100.0;

            stats.minuteStats.add(new ExerciseStats.MinuteStats(
                    minuteStats.timestamp,
                    roundedSteps,
                    roundedDistance,
                    roundedPace,
                    roundedStepFrequency,
                    roundedStepStride,
                    roundedSpeed));
        }

        // 添加位置数据
        for (Location location : locationHistory) {
            // Converts the fix's speed from m/s to km/h: 2.5 m/s becomes 9.0. Fixes without a
            // speed report 0.
            double speed = 0.0;
            if (location.hasSpeed()) {
                speed = location.getSpeed() * 3.6; // 转换为 km/h
                speed = Math.round(speed * 100.0) / 100.0; // 保留小数点后两位
            }

            stats.locationHistory.add(new ExerciseStats.LocationPoint(
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getTime(),
                    speed));
        }

        // 同步学生认证相关状态
        stats.requiresVerification = shouldVerify.get();
        stats.verificationProb = currentVerificationProb.get();
        stats.verificationTimeoutAt = getVerificationTimeoutAt();
        stats.verificationRequiredAt = verificationRequiredAt.get();
        stats.isVerificationTimeout = isVerificationTimeout.get();
        stats.verificationTimeoutCountdown = verificationTimeoutCountdown.get();
        stats.isVerificationTimeoutConfirmed = isVerificationTimeoutConfirmed.get();
        stats.isVerificationRequiredNotified = isVerificationRequiredNotified.get();
        stats.verificationRequiredNotifiedAt = verificationRequiredNotifiedAt.get();
        stats.verificationTime = verificationTime.get();
        stats.verificationResult = verificationResult.get();
        stats.verificationFailureReason = verificationFailureReason.get();
        stats.isStudentMode = isStudentMode.get();
        stats.exerciseType = exerciseTypeRef.get();
        stats.verificationPhoto = verificationPhotoRef.get();

        return stats;
    }

    /**
     * Sends the snapshot only to this package. Lists become Bundle lists and the photo is reduced
     * to a flag. The same snapshot is then saved, so snapshots follow the 5 s broadcast throttle
     * and getStats requests.
     */
    protected void broadcastStats() {
        ExerciseStats stats = getCurrentStats();
        Intent intent = new Intent(ExerciseStatsReceiver.ACTION_STATS_UPDATE);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // 添加基础统计数据
        intent.putExtra("distance", stats.distance);
        intent.putExtra("duration", stats.duration);
        intent.putExtra("calories", stats.calories);
        intent.putExtra("pace", stats.pace);
        intent.putExtra("stepFrequency", stats.stepFrequency);
        intent.putExtra("stepStride", stats.stepStride);
        intent.putExtra("startTime", startTime.get());

        // 同步学生认证相关状态
        intent.putExtra("requiresVerification", stats.requiresVerification);
        intent.putExtra("verificationProb", stats.verificationProb);
        intent.putExtra("verificationRequiredAt", stats.verificationRequiredAt);
        intent.putExtra("verificationTimeoutAt", stats.verificationTimeoutAt); // 验证超时截止时间
        intent.putExtra("isVerificationTimeout", stats.isVerificationTimeout); // 是否已超时
        intent.putExtra("isVerificationTimeoutConfirmed", stats.isVerificationTimeoutConfirmed); // 是否已确认超时并跳过测试
        intent.putExtra("verificationTimeoutCountdown", stats.verificationTimeoutCountdown); // 超时倒计时（秒）
        intent.putExtra("isVerificationRequiredNotified", stats.isVerificationRequiredNotified);
        intent.putExtra("verificationRequiredNotifiedAt", stats.verificationRequiredNotifiedAt);
        intent.putExtra("verificationTime", stats.verificationTime); // 验证完成时间（不是超时时间）
        // Sent only when there is a result, so the receiver reads a pending one as null.
        if (stats.verificationResult != null) {
            intent.putExtra("verificationResult", stats.verificationResult);
        }
        // No reason is sent as an empty string; a null exercise type is sent as -1.
        intent.putExtra("verificationFailureReason",
                stats.verificationFailureReason != null ? stats.verificationFailureReason : "");
        intent.putExtra("isStudentMode", stats.isStudentMode);
        intent.putExtra("exerciseType", stats.exerciseType != null ? stats.exerciseType : -1);
        // 不要将 verificationPhoto 直接放入 Intent，避免 TransactionTooLargeException
        // 只发送标志
        boolean hasPhoto = stats.verificationPhoto != null && !stats.verificationPhoto.isEmpty();
        intent.putExtra("hasVerificationPhoto", hasPhoto);
        if (hasPhoto) {
            int photoLength = stats.verificationPhoto.length();
            Log.d(TAG, "[broadcastStats] Has verification photo (length: " + photoLength
                    + " chars), not including in broadcast to avoid Intent size limit");
            // This size test only adds a warning; the photo is left out either way.
            if (photoLength > 500 * 1024) {
                Log.w(TAG, "[broadcastStats] Verification photo is large (" + (photoLength / 1024)
                        + " KB), excluded from broadcast to prevent crash");
            }
        }

        // 将 MinuteStats 转换为 ArrayList<Bundle> 以避免序列化错误
        ArrayList<Bundle> minuteStatsBundles = new ArrayList<>();
        for (ExerciseStats.MinuteStats minuteStat : stats.minuteStats) {
            Bundle bundle = new Bundle();
            bundle.putLong("timestamp", minuteStat.timestamp);
            bundle.putInt("steps", minuteStat.steps);
            bundle.putDouble("distance", minuteStat.distance);
            bundle.putDouble("pace", minuteStat.pace);
            bundle.putDouble("frequency", minuteStat.frequency);
            bundle.putDouble("stride", minuteStat.stride);
            bundle.putDouble("speed", minuteStat.speed);
            minuteStatsBundles.add(bundle);
        }
        intent.putParcelableArrayListExtra("minuteStats", minuteStatsBundles);

        // 将 LocationPoint 转换为 ArrayList<Bundle> 以避免序列化错误
        ArrayList<Bundle> locationHistoryBundles = new ArrayList<>();
        for (ExerciseStats.LocationPoint location : stats.locationHistory) {
            Bundle bundle = new Bundle();
            bundle.putDouble("latitude", location.latitude);
            bundle.putDouble("longitude", location.longitude);
            bundle.putLong("timestamp", location.timestamp);
            bundle.putDouble("speed", location.speed);
            locationHistoryBundles.add(bundle);
        }
        intent.putParcelableArrayListExtra("locationHistory", locationHistoryBundles);

        sendBroadcast(intent);
        ExerciseTracking.saveSnapshot(this, stats, startTime.get());
    }

    /**
     * Runs on every onStartCommand. Creating a channel that already exists with the same id is
     * allowed and does not add a second one.
     */
    protected void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Exercise Tracking Service",
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    /**
     * The initial notification has fixed text. Tapping it opens BridgeActivity through an
     * immutable PendingIntent.
     */
    protected Notification createNotification() {
        Intent notificationIntent = new Intent(this, BridgeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("🏃‍♂️ 运动追踪中")
                .setContentText("正在记录您的运动数据...")
                .setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Posts under NOTIFICATION_ID, so it replaces the foreground notification in place. Each call
     * builds a full snapshot, location list included.
     */
    protected void updateNotification() {
        ExerciseStats stats = getCurrentStats();

        // 计算总步数
        int totalSteps = minuteStatsMap.values().stream().mapToInt(m -> m.steps).sum();
        totalSteps += currentMinuteSteps.get();

        // 格式化时长
        String durationText = formatDuration(stats.duration);

        // 构建通知文本
        String contentText;
        // Before any distance exists only steps, time and cadence are shown, for example "步数: 120
        // | 时长: 02:05 | 步频: 58步/分".
        if (stats.distance > 0) {
            contentText = String.format(Locale.CHINESE,
                    "距离: %.2f公里 | 步数: %d | 时长: %s | 配速: %.1f分/公里 | 步频: %.0f步/分",
                    stats.distance, totalSteps, durationText, stats.pace, stats.stepFrequency);
        } else {
            contentText = String.format(Locale.CHINESE,
                    "步数: %d | 时长: %s | 步频: %.0f步/分",
                    totalSteps, durationText, stats.stepFrequency);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("🏃‍♂️ 运动追踪中")
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.ic_menu_directions)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(false)
                .build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A service stopped without the stop action still drops its location and step updates.
        stopLocationUpdates();
        sensorManager.unregisterListener(stepCounterListener);

        // 释放倒计时Handler资源
        if (countdownHandler != null && countdownRunnable != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
            // Nulling both makes any later startTracking or stopTracking skip the countdown steps.
            countdownHandler = null;
            countdownRunnable = null;
            Log.d(TAG, "Countdown timer cleaned up");
        }

        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
                isTTSReady.set(false);
                tts = null;
                Log.d(TAG, "TTS shutdown successfully");
            } catch (Exception e) {
                Log.e(TAG, "Error shutting down TTS: " + e.getMessage());
            }
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (alarmManager != null && announcementPendingIntent != null) {
            alarmManager.cancel(announcementPendingIntent);
            announcementPendingIntent = null;
            Log.d(TAG, "Cancelled all announcements on destroy");
        }

        // 停止震动
        if (vibrator != null) {
            vibrator.cancel();
        }

        // 移除锁屏视图
        hideLockScreenView();

        unregisterReceiver(screenReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Drops fractional seconds and shows hours only when there are any: 3725 s becomes 01:02:05,
     * and 125 s becomes 02:05.
     */
    protected String formatDuration(double durationSeconds) {
        int seconds = (int) durationSeconds;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int remainingSeconds = seconds % 60;

        if (hours > 0) {
            return String.format(Locale.CHINESE, "%02d:%02d:%02d", hours, minutes, remainingSeconds);
        } else {
            return String.format(Locale.CHINESE, "%02d:%02d", minutes, remainingSeconds);
        }
    }

    /**
     * A registration failure is only logged; the service carries on without the overlay.
     */
    private void registerScreenReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenReceiver, filter);
            Log.d(TAG, "Screen receiver registered successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to register screen receiver: " + e.getMessage(), e);
        }
    }

    /**
     * Adds a 1×1 transparent overlay that cannot be focused or touched and shows over the lock
     * screen with keep-screen-on flags. It then takes a full wake lock. TYPE_APPLICATION_OVERLAY
     * needs the draw-over-other-apps permission; without it addView throws and the catch leaves
     * the flag false.
     */
    private void showLockScreenView() {
        Log.d(TAG, "Attempting to show lock screen view...");

        if (isLockScreenViewVisible.get()) {
            Log.d(TAG, "Lock screen view is already visible, skipping");
            return;
        }

        try {
            // 确保windowManager不为null
            if (windowManager == null) {
                Log.e(TAG, "WindowManager is null, reinitializing...");
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                if (windowManager == null) {
                    Log.e(TAG, "Failed to get WindowManager service");
                    return;
                }
            }

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();

            // 设置一像素大小
            params.width = 1;
            params.height = 1;

            // 设置窗口类型
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            Log.d(TAG, "Using TYPE_APPLICATION_OVERLAY for Android O and above");

            // 设置窗口标志
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

            // 添加显示在锁屏上的标志
            params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

            // 设置窗口格式为半透明（一像素几乎不可见）
            params.format = PixelFormat.TRANSLUCENT;
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = 0;
            params.y = 0;

            // 创建一像素视图（完全透明）
            View pixelView = new View(this);
            pixelView.setBackgroundColor(0x00000000); // 完全透明

            Log.d(TAG, "Adding one pixel view to window manager");
            windowManager.addView(pixelView, params);
            lockScreenView = pixelView;
            // The flag is set only after addView has succeeded, so a failed add does not block a
            // later attempt.
            isLockScreenViewVisible.set(true);

            // 获取新的唤醒锁，保持屏幕亮起
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // This lock is separate from the wakeLock field. Hiding the view releases it, and its
            // 10-minute timeout ends it at the latest.
            lockScreenWakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    "ExerciseApp:LockScreenWakeLock");
            lockScreenWakeLock.acquire(10 * 60 * 1000L); // 获取10分钟唤醒时间

            Log.d(TAG, "One pixel view shown successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to show one pixel view", e);
            e.printStackTrace();
            isLockScreenViewVisible.set(false);
        }
    }

    /**
     * Does nothing unless the overlay is attached. If removeView throws, the flag stays true and
     * the lock is not released.
     */
    private void hideLockScreenView() {
        if (isLockScreenViewVisible.get() && lockScreenView != null) {
            try {
                windowManager.removeView(lockScreenView);
                lockScreenView = null;
                isLockScreenViewVisible.set(false);
                if (lockScreenWakeLock != null && lockScreenWakeLock.isHeld()) {
                    lockScreenWakeLock.release();
                }
                Log.d(TAG, "Lock screen view hidden");
            } catch (Exception e) {
                Log.e(TAG, "Failed to hide lock screen view: " + e.getMessage());
            }
        }
    }

    /**
     * Opens the system dialog asking to exempt this package from battery optimisation, and runs on
     * each onCreate while no exemption exists. NEW_TASK is required to start an activity from a
     * service context; failures are only logged.
     */
    private void requestIgnoreBatteryOptimization() {
        try {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Log.d(TAG, "Requesting to disable battery optimization");
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Log.d(TAG, "Already ignoring battery optimization");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to request ignore battery optimization", e);
        }
    }

    /**
     * Called with total kilometres after each distance increment. It returns once a result exists
     * or an outside setter has taken over. While a verification is required, it repeats a
     * vibration and a spoken prompt on every fix until the timeout is confirmed. Otherwise it
     * draws against a probability set by distance, but only if pace is between 3 and 15 min/km.
     */
    protected void checkStudentVerification(double totalDistance) {
        if (verificationResult.get() != null) {
            Log.d(TAG, "checkStudentVerification: verification already completed, skip.");
            return;
        }
        // 如果已经由前端设置了认证状态，则不再进行本地计算
        if (hasSetVerification.get()) {
            return;
        }
        // 学生认证
        if (shouldVerify.get()) {
            // 首次需要认证时，记录认证要求时间
            if (verificationRequiredAt.get() == 0) {
                verificationRequiredAt.set(System.currentTimeMillis());
            }

            // 如果已确认超时不测试，不再处理（等待用户点击确认按钮）
            if (isVerificationTimeoutConfirmed.get()) {
                return;
            }

            // 如果尚未设置验证且状态为应验证，则震动提醒
            if (vibrator == null) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                // No delay, then three 1000 ms vibrations with 500 ms gaps; -1 plays the pattern
                // once.
                long[] pattern = { 0, 1000, 500, 1000, 500, 1000 };
                vibrator.vibrate(pattern, -1);
            }

            // 语音提示，如果未静音
            if (!isMuted.get() && tts != null) {
                speak("请进行学生身份认证，限时1分钟");
            }
            return;
        }
        // 计算验证概率
        double paceMinutesPerKm = currentPace.get();
        double prob = 0.0;

        // 配速合理性检查
        boolean isPaceValid = (paceMinutesPerKm >= 3.0 && paceMinutesPerKm <= 15.0);

        if (isPaceValid) {
            double totalDistanceMeters = totalDistance * 1000; // 转换为米

            if (totalDistanceMeters < 500) {
                prob = 0.005; // 0-500米：0.5%
            } else if (totalDistanceMeters < 1000) {
                prob = 0.01; // 500-1000米：1%
            } else if (totalDistanceMeters < 1200) {
                prob = 0.02; // 1000-1200米：2%
            } else if (totalDistanceMeters < 1500) {
                // 1200-1500米：从2%开始线性增长
                double ratio = (totalDistanceMeters - 1200) / 600.0;
                prob = 0.02 + 0.98 * ratio;
            } else if (totalDistanceMeters < 1800) {
                // 1500-1800米：线性增长，1800米时达到100%
                double ratio = (totalDistanceMeters - 1200) / 600.0;
                prob = 0.02 + 0.98 * ratio;
            } else if (totalDistanceMeters >= 1800) {
                prob = 1.0; // >=1800米：100%
            }
        }

        // 更新当前验证概率
        currentVerificationProb.set(prob);

        // 决定是否触发验证（仅当概率>0时）
        if (prob > 0) {
            // Each fix is a fresh draw, so a miss sets shouldVerify false and a later fix can
            // still hit. Once a draw hits, the branch above returns before any new draw.
            boolean verify = random.nextDouble() < prob;
            shouldVerify.set(verify);
            if (verify) {
                // 记录验证要求时间
                if (verificationRequiredAt.get() == 0) {
                    verificationRequiredAt.set(System.currentTimeMillis());
                }
                // 设置验证超时时间（如果尚未设置，1分10秒）
                if (verificationTimeoutAt.get() == 0) {
                    // A later draw does not move an existing deadline; only
                    // clearVerificationTimeout sets it back to 0.
                    verificationTimeoutAt.set(System.currentTimeMillis() + 70 * 1000);
                }
            }
        } else {
            shouldVerify.set(false);
        }
    }

    /**
     * 获取是否需要验证
     */
    public boolean isVerificationRequired() {
        return shouldVerify.get();
    }

    /**
     * 设置是否需要验证（供外部调用）
     */
    public void setVerificationRequired(boolean required) {
        // 记录验证要求时间（只记录第一次）
        if (required && !shouldVerify.get() && verificationRequiredAt.get() == 0) {
            verificationRequiredAt.set(System.currentTimeMillis());
        }
        shouldVerify.set(required);
        hasSetVerification.set(true);
        if (required) {
            ensureVerificationDeadlineSaved();
        }
    }

    /**
     * 重置验证状态（允许重新计算验证概率）
     */
    public void resetVerificationState() {
        shouldVerify.set(false);
        hasSetVerification.set(false);
        verificationRequiredAt.set(0);
        isVerificationRequiredNotified.set(false);
        verificationRequiredNotifiedAt.set(0);
        verificationTime.set(0);
        verificationResult.set(null);
        verificationFailureReason.set(null);
        // 清除超时状态，以便重新计算验证概率
        clearVerificationTimeout();

        Log.d(TAG, "【认证状态】已重置，将根据运动数据重新计算");
    }

    /**
     * Keeps a deadline that is still in the future. If the deadline has passed but no timeout has
     * been marked, it sets a new one 70 s from now. If a timeout is already marked, the past
     * deadline stays, so the timeout remains.
     */
    private void ensureVerificationDeadlineSaved() {
        long now = System.currentTimeMillis();
        if (verificationTimeoutAt.get() > now) {
            Log.d(TAG, "Existing verification timeout is still valid: " + verificationTimeoutAt.get());
            return;
        }
        if (!isVerificationTimeout.get()) {
            verificationTimeoutAt.set(now + 70 * 1000);
            Log.d(TAG, "Set verification timeout: " + verificationTimeoutAt.get());
        }
    }

    /**
     * 获取当前验证超时截止时间（时间戳）
     */
    public long getVerificationTimeoutAt() {
        return verificationTimeoutAt.get();
    }

    /**
     * 设置验证要求已通知（供外部调用，用于同步状态，只接受第一次设置）
     */
    public void setVerificationRequiredNotified(boolean notified, long notifiedAt) {
        if (!isVerificationRequiredNotified.get() && verificationRequiredNotifiedAt.get() <= 0) {
            isVerificationRequiredNotified.set(notified);
            if (notified && notifiedAt > 0) {
                verificationRequiredNotifiedAt.set(notifiedAt);
            } else {
                verificationRequiredNotifiedAt.set(0);
            }
            Log.d(TAG, "Verification required notified set to: " + notified + ", at: "
                    + verificationRequiredNotifiedAt.get());
            return;
        }
        Log.d(TAG, "Verification required notified already set, ignoring duplicate call");
    }

    /**
     * 设置验证完成时间和结果（由前端调用）
     */
    public void setVerificationResult(boolean result, long verificationTimestamp, String failureReason) {
        boolean alreadySet = verificationResult.get() != null || verificationTime.get() > 0;
        if (alreadySet) {
            Log.d(TAG, "Verification result already set, ignoring duplicate call");
            return;
        }

        verificationResult.set(result);
        verificationTime.set(verificationTimestamp > 0 ? verificationTimestamp : System.currentTimeMillis());
        if (!result && failureReason != null && !failureReason.isEmpty()) {
            verificationFailureReason.set(failureReason);
        } else {
            verificationFailureReason.set(null);
        }
        Log.d(TAG, "Verification result set to: " + result + ", at: " + verificationTime.get() + ", reason: "
                + verificationFailureReason.get());
    }

    /**
     * 清除验证超时状态（供外部调用）
     */
    public void clearVerificationTimeout() {
        verificationTimeoutAt.set(0);
        isVerificationTimeoutConfirmed.set(false);
        isVerificationTimeout.set(false);
        verificationTimeoutCountdown.set(0);
        isVerificationRequiredNotified.set(false);
        verificationRequiredNotifiedAt.set(0);
        verificationTime.set(0);
        verificationResult.set(null);
        verificationFailureReason.set(null);
        Log.d(TAG, "Verification timeout cleared");
    }

    /**
     * 设置超时验证确认状态（供外部调用）
     */
    public void setVerificationTimeoutConfirmed(boolean confirmed) {
        isVerificationTimeoutConfirmed.set(confirmed);
        Log.d(TAG, "Verification timeout confirmed set to: " + confirmed);
    }

    /**
     * 获取超时验证确认状态（供外部调用）
     */
    public boolean getVerificationTimeoutConfirmed() {
        return isVerificationTimeoutConfirmed.get();
    }

    /**
     * 更新倒计时（每秒调用一次）
     */
    private void updateCountdown() {
        try {
            // 如果已经有结果，停止更新倒计时
            if (verificationResult.get() != null) {
                return;
            }

            // 如果不需要验证，重置倒计时状态
            if (!shouldVerify.get()) {
                isVerificationTimeout.set(false);
                verificationTimeoutCountdown.set(0);
                // 即使不需要验证，也要广播一次状态，确保前端能及时收到重置状态
                Intent intent = new Intent(ExerciseStatsReceiver.ACTION_COUNTDOWN_UPDATE);
                intent.setPackage(getPackageName());
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("countdown", verificationTimeoutCountdown.get());
                intent.putExtra("isTimeout", isVerificationTimeout.get());
                sendBroadcast(intent);
                return;
            }

            // 检查是否已超时
            long timeoutAt = getVerificationTimeoutAt();
            if (timeoutAt == 0) {
                // 超时时间未设置，重置状态
                isVerificationTimeout.set(false);
                verificationTimeoutCountdown.set(0);
                // 即使超时时间未设置，也要广播一次状态，确保前端能及时收到重置状态
                Intent intent = new Intent(ExerciseStatsReceiver.ACTION_COUNTDOWN_UPDATE);
                intent.setPackage(getPackageName());
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("countdown", verificationTimeoutCountdown.get());
                intent.putExtra("isTimeout", isVerificationTimeout.get());
                sendBroadcast(intent);
                return;
            }

            long now = System.currentTimeMillis();
            boolean timeout = now >= timeoutAt;
            isVerificationTimeout.set(timeout);

            if (!timeout) {
                // 计算倒计时（秒）
                int countdown = (int) ((timeoutAt - now) / 1000);
                verificationTimeoutCountdown.set(countdown >= 0 ? countdown : 0);
            } else {
                verificationTimeoutCountdown.set(0);
            }

            // 广播倒计时更新
            Intent intent = new Intent(ExerciseStatsReceiver.ACTION_COUNTDOWN_UPDATE);
            intent.setPackage(getPackageName());
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("countdown", verificationTimeoutCountdown.get());
            intent.putExtra("isTimeout", isVerificationTimeout.get());
            sendBroadcast(intent);
        } catch (Exception e) {
            // 防止崩溃，记录错误但不中断定时器
            Log.e(TAG, "Error updating countdown", e);
        }
    }

    private void updateLockScreenView() {
        // 一像素视图不需要更新UI
    }

    /**
     * 设置运动类型
     */
    public void setExerciseType(Integer exerciseType) {
        exerciseTypeRef.set(exerciseType);
        Log.d(TAG, "Exercise type set to: " + exerciseType);
    }

    /**
     * 设置验证照片
     */
    public void setVerificationPhoto(String photo) {
        verificationPhotoRef.set(photo);
        Log.d(TAG, "Verification photo set (null? " + (photo == null) + ")");
    }
}
