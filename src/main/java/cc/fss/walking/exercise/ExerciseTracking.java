/*
 * Manages exercise tracking for a Capacitor plugin. It checks and requests runtime permissions,
 * starts and stops a foreground service through Intents, and reads that service's live statistics
 * through its static instance to answer plugin calls with JSON. Verification state flows both
 * ways: results, photos and notification marks from JavaScript are pushed into the service, and
 * its current flags are read back out. One private SharedPreferences file holds the exercise type
 * list, saved records, a developer force-verification flag and a single in-progress snapshot,
 * which the constructor turns into a record. The local isTracking flag is set by startTracking or
 * a granted permission result and cleared by stopTracking, and several service calls refuse to act
 * unless it is set.
 */
package cc.fss.walking.exercise;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginCall;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运动追踪核心类
 */
public class ExerciseTracking {
    private static final String TAG = "ExerciseTracking";
    /**
     * Package-visible, so code in the same package can read these codes;
     * handleRequestPermissionsResult branches on these two values to decide which call it answers.
     */
    static final int PERMISSION_REQUEST_CODE = 1001;
    static final int ACTIVITY_RECOGNITION_PERMISSION_REQUEST_CODE = 1002;
    /**
     * Every preference below lives in this one private file; the static snapshot methods open it
     * with whatever Context they are given, so they reach the same data as the instance methods.
     */
    private static final String PREFS_NAME = "exercise_prefs";
    private static final String KEY_EXERCISE_TYPES = "exercise_types";
    /**
     * Holds the records as one JSON array string, newest save first; an absent key is read as "[]"
     * by every reader below.
     */
    private static final String KEY_EXERCISE_RECORDS = "exercise_records";
    /**
     * Holds at most one JSON object string: each saveSnapshot call overwrites it, and
     * checkAndRecoverSnapshot consumes and removes it.
     */
    private static final String KEY_EXERCISE_SNAPSHOT = "exercise_snapshot"; // 运动中快照
    /**
     * Boolean that survives restarts; when true, checkVerificationStatus reports verification as
     * required whatever the service's own state is.
     */
    private static final String KEY_DEV_FORCE_VERIFICATION = "dev_force_verification"; // 开发模式：强制认证

    private Context context;
    private ExerciseStatsReceiver statsReceiver;
    /**
     * In memory only: a new instance starts at false even if the foreground service is still
     * running, so calls that check the flag, such as stopTracking and setExerciseType, reject
     * until tracking is started again.
     */
    private AtomicBoolean isTracking = new AtomicBoolean(false);
    /**
     * Set only by requestPermissionsForTracking and cleared once the request code 1002 result is
     * delivered; a 1002 result arriving while this is null is ignored.
     */
    private PluginCall pendingActivityRecognitionCall; // 等待Activity Recognition权限结果的call

    /**
     * The receiver is created here but registered only when tracking starts; the snapshot check
     * runs once per instance, so a session left unfinished becomes a saved record as soon as this
     * class is constructed.
     */
    public ExerciseTracking(Context context) {
        this.context = context;
        this.statsReceiver = new ExerciseStatsReceiver(context);

        // 检查并恢复快照
        checkAndRecoverSnapshot();
    }

    /**
     * 设置插件引用
     */
    public void setPlugin(ExerciseTrackingPlugin plugin) {
        // Only the receiver keeps the plugin reference; nothing else in this class calls the
        // plugin.
        statsReceiver.setPlugin(plugin);
    }

    /**
     * 检查Google Play服务是否可用
     */
    private boolean isGooglePlayServicesAvailable() {
        // OPPO、一加、小米设备直接视为不可用
        if (Build.MANUFACTURER.toLowerCase().contains("oppo") ||
                Build.MANUFACTURER.toLowerCase().contains("oneplus") ||
                Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
            // Matching is by substring of the lowercased manufacturer string, so any manufacturer
            // containing one of these words returns false without the package lookup.
            return false;
        }

        // getPackageInfo throws NameNotFoundException when the package is not installed, which is
        // mapped to false; a returned info object means the package is present.
        try {
            return context.getPackageManager().getPackageInfo("com.google.android.gms", 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 检查并请求权限
     */
    public boolean checkAndRequestPermissions(PluginCall call, Activity activity) {
        // 检查定位权限
        boolean hasFineLocation = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Both location permissions must be granted. A false return means a request was issued (or
        // nothing could be asked) and the caller must wait for handleRequestPermissionsResult with
        // request code 1001.
        boolean hasCoarseLocation = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // 检查活动识别权限（Android 10+）
        boolean hasActivityRecognition = true;
        // ACTIVITY_RECOGNITION is a runtime permission only from API 29; below that the flag keeps
        // its initial true, so the all-granted test depends only on the two location permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasActivityRecognition = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        }

        // 如果所有权限都已授予，返回true
        if (hasFineLocation && hasCoarseLocation &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasActivityRecognition)) {
            return true;
        }

        // 需要请求权限
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        // Only the missing permissions are requested; e.g. coarse granted with fine and activity
        // recognition missing on API 29+ gives [ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION].
        if (!hasFineLocation) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!hasCoarseLocation) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasActivityRecognition) {
            permissionsToRequest.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }

        // The list cannot be empty here, because the early return above covers the case where
        // everything is granted.
        String[] permissionsArray = permissionsToRequest.toArray(new String[0]);

        // With a null activity no dialog is shown and no result can follow from this request, yet
        // false is still returned.
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissionsArray, PERMISSION_REQUEST_CODE);
        }

        return false;
    }

    /**
     * 开始追踪
     */
    public void startTracking(PluginCall call, Activity activity) {
        Log.d(TAG, "startTracking called");
        // When permissions are missing the call is left unanswered; it is settled later by
        // handleRequestPermissionsResult, which resolves or rejects whatever call it is handed for
        // request code 1001.
        try {
            // A start while the flag is already set is rejected before any permission work is
            // done.
            if (isTracking.get()) {
                call.reject("ALREADY_TRACKING", "Exercise tracking is already started");
                return;
            }

            // 检查权限
            if (!checkAndRequestPermissions(call, activity)) {
                // 权限未授予，等待权限请求结果
                return;
            }

            // 权限已授予，开始追踪
            startTrackingService();
            // The flag is set only after startTrackingService returns; if the service start
            // throws, the catch below rejects and the flag stays false.
            isTracking.set(true);

            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Error starting tracking", e);
            // Any exception from the permission checks or the service start rejects the call with
            // its message.
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 请求权限以准备运动追踪（不启动追踪）
     */
    public void requestPermissionsForTracking(PluginCall call, Activity activity) {
        // Only activity recognition is checked here; location is left to startTracking. Every
        // path, including the error path below, resolves with a granted flag and never rejects.
        try {
            // 检查 Activity Recognition 权限（Android 10+ 需要）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean hasActivityRecognition = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;

                if (!hasActivityRecognition) {
                    // 保存 call 以便在权限授予后返回结果
                    String[] permissions = {Manifest.permission.ACTIVITY_RECOGNITION};
                    if (activity != null) {
                        // 保存 call 到实例变量，以便在权限请求结果回调中使用
                        this.pendingActivityRecognitionCall = call;
                        // The call is stored before the dialog is shown and is resolved later from
                        // the first grant result; a call stored by an earlier request is replaced.
                        ActivityCompat.requestPermissions(activity, permissions, ACTIVITY_RECOGNITION_PERMISSION_REQUEST_CODE);
                    } else {
                        // Without an activity no request can be made, so the call is answered at
                        // once with granted false and an error text.
                        JSObject ret = new JSObject();
                        ret.put("granted", false);
                        ret.put("error", "Activity is null");
                        call.resolve(ret);
                    }
                } else {
                    // 权限已授予
                    JSObject ret = new JSObject();
                    ret.put("granted", true);
                    call.resolve(ret);
                }
            } else {
                // Android 9 及以下不需要 Activity Recognition 权限
                JSObject ret = new JSObject();
                ret.put("granted", true);
                call.resolve(ret);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error requesting activity recognition permission", e);
            JSObject ret = new JSObject();
            ret.put("granted", false);
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

    /**
     * 启动追踪服务
     */
    private void startTrackingService() {
        // 注册广播接收器
        statsReceiver.register();

        // 启动前台服务（运动追踪模式，非学生模式）
        Intent serviceIntent = new Intent(context, ExerciseForegroundServiceAndroid.class);
        // The receiver was registered just before, so it is already listening when the service is
        // asked to start; these extras select the start action in non-student mode.
        serviceIntent.putExtra("action", "start");
        serviceIntent.putExtra("isStudentMode", false);
        context.startForegroundService(serviceIntent);
    }

    /**
     * 处理权限请求结果
     */
    public void handleRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults, PluginCall call) {
        // The combined location request (1001) starts tracking; the activity recognition result
        // (1002) answers the call kept in pendingActivityRecognitionCall. Other codes are ignored.
        if (requestCode == ACTIVITY_RECOGNITION_PERMISSION_REQUEST_CODE && pendingActivityRecognitionCall != null) {
            // Only the first grant result is read, since the 1002 request asks for a single
            // permission; an empty array, as from a cancelled dialog, gives granted false.
            JSObject ret = new JSObject();
            ret.put("granted", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            pendingActivityRecognitionCall.resolve(ret);
            // Cleared so a later 1002 result cannot resolve the same call a second time.
            pendingActivityRecognitionCall = null;
        }
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Without a call there is nothing to answer, so tracking is not started even when
            // every permission was granted.
            if (call == null) {
                return;
            }

            // 检查所有权限是否授予
            // An empty grantResults array means the request was cancelled, so nothing was granted.
            boolean allGranted = grantResults.length > 0;
            // Example: results [GRANTED, DENIED] set allGranted false at the second entry and the
            // call is rejected; on API 29+ a denied activity recognition grant also lands here,
            // with the location message.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                // 权限已授予，开始追踪
                try {
                    // Same start sequence as startTracking: service first, then the flag, then the
                    // answer.
                    startTrackingService();
                    isTracking.set(true);
                    call.resolve();
                } catch (Exception e) {
                    Log.e(TAG, "Error starting tracking after permission granted", e);
                    call.reject("ERROR", e.getMessage());
                }
            } else {
                call.reject("PERMISSION_DENIED", "Location permissions are required for exercise tracking");
            }
        }
    }

    /**
     * 停止追踪
     */
    public void stopTracking(PluginCall call) {
        try {
            if (!isTracking.get()) {
                call.reject("NOT_TRACKING", "Exercise tracking is not started");
                return;
            }

            // 获取服务实例以获取最终数据
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            // A service that is gone has ended the session, so the flag and the receiver are
            // cleared before the call is rejected.
            if (service == null) {
                isTracking.set(false);
                statsReceiver.unregister();
                call.reject("SERVICE_NOT_FOUND", "Exercise service is not running");
                return;
            }

            // 获取最终统计数据（包括验证相关字段）
            ExerciseStats finalStats = service.getCurrentStats();
            // Stats and start time are read before the stop intent is sent, so they come from the
            // service while it is still running.
            long startTime = service.getStartTime();

            // The keys here match getCurrentStats and saveSnapshot, so a stopped session, a live
            // reading and a recovered snapshot share one shape.
            JSObject result = new JSObject();
            result.put("distance", finalStats.distance);
            result.put("duration", finalStats.duration);
            result.put("calories", finalStats.calories);
            result.put("pace", finalStats.pace);
            result.put("stepFrequency", finalStats.stepFrequency);
            result.put("stepStride", finalStats.stepStride);
            result.put("startTime", startTime);
            
            // 验证相关字段
            result.put("requiresVerification", finalStats.requiresVerification);
            result.put("verificationProb", finalStats.verificationProb);
            result.put("verificationRequiredAt", finalStats.verificationRequiredAt);
            result.put("verificationTimeoutAt", finalStats.verificationTimeoutAt);
            result.put("isVerificationTimeout", finalStats.isVerificationTimeout);
            result.put("isVerificationTimeoutConfirmed", finalStats.isVerificationTimeoutConfirmed);
            result.put("verificationTimeoutCountdown", finalStats.verificationTimeoutCountdown);
            result.put("isVerificationRequiredNotified", finalStats.isVerificationRequiredNotified);
            result.put("verificationRequiredNotifiedAt", finalStats.verificationRequiredNotifiedAt);
            result.put("verificationTime", finalStats.verificationTime);
            result.put("verificationResult", finalStats.verificationResult);
            result.put("verificationFailureReason", finalStats.verificationFailureReason);
            result.put("isStudentMode", finalStats.isStudentMode);
            result.put("exerciseType", finalStats.exerciseType);
            result.put("verificationPhoto", finalStats.verificationPhoto);

            // 分钟级统计
            JSONArray minuteStatsArray = new JSONArray();
            // org.json's put throws JSONException on NaN or infinite doubles, so such a value in
            // any minute or location entry rejects the whole call through the catch below.
            for (ExerciseStats.MinuteStats minute : finalStats.minuteStats) {
                JSONObject minuteObj = new JSONObject();
                minuteObj.put("timestamp", minute.timestamp);
                minuteObj.put("steps", minute.steps);
                minuteObj.put("distance", minute.distance);
                minuteObj.put("pace", minute.pace);
                minuteObj.put("frequency", minute.frequency);
                minuteObj.put("stride", minute.stride);
                minuteObj.put("speed", minute.speed);
                minuteStatsArray.put(minuteObj);
            }
            result.put("minuteStats", minuteStatsArray);

            // 地点历史
            JSONArray locationArray = new JSONArray();
            for (ExerciseStats.LocationPoint point : finalStats.locationHistory) {
                JSONObject locObj = new JSONObject();
                locObj.put("latitude", point.latitude);
                locObj.put("longitude", point.longitude);
                locObj.put("timestamp", point.timestamp);
                locObj.put("speed", point.speed);
                locationArray.put(locObj);
            }
            result.put("locationHistory", locationArray);

            // 停止服务
            Intent serviceIntent = new Intent(context, ExerciseForegroundServiceAndroid.class);
            // The stop is delivered with startService and the action extra "stop" rather than by
            // calling the service instance directly.
            serviceIntent.putExtra("action", "stop");
            context.startService(serviceIntent);

            // 注销广播接收器
            statsReceiver.unregister();

            // Cleared only after everything above succeeded; an exception earlier leaves the flag
            // true and the receiver registered, so another stopTracking call is still accepted.
            isTracking.set(false);

            call.resolve(result);
        } catch (Exception e) {
            // Failures here are rejected without being logged.
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 设置运动类型
     */
    public void setExerciseType(PluginCall call) {
        // Both the service instance and the local flag are required; getInt gives null when
        // exerciseType is absent, and that null is passed on to the service and echoed back.
        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service == null || !isTracking.get()) {
                call.reject("SERVICE_NOT_FOUND", "Exercise service is not running");
                return;
            }

            Integer exerciseType = call.getInt("exerciseType");
            service.setExerciseType(exerciseType);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("exerciseType", exerciseType);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 设置验证照片
     */
    public void setVerificationPhoto(PluginCall call) {
        // Same guard as setExerciseType; the photo string, null when the parameter is missing, is
        // handed to the service and echoed in the response.
        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service == null || !isTracking.get()) {
                call.reject("SERVICE_NOT_FOUND", "Exercise service is not running");
                return;
            }

            String verificationPhoto = call.getString("verificationPhoto");
            service.setVerificationPhoto(verificationPhoto);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("verificationPhoto", verificationPhoto);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 设置语音播报静音状态
     */
    public void setMuted(PluginCall call) {
        // No check of the service or the tracking flag is made; muted defaults to false and
        // travels to the service as an intent extra with the "mute" action.
        try {
            Boolean muted = call.getBoolean("muted", false);
            // 通过Intent设置静音状态
            Intent serviceIntent = new Intent(context, ExerciseForegroundServiceAndroid.class);
            serviceIntent.putExtra("action", "mute");
            serviceIntent.putExtra("muted", muted);
            context.startService(serviceIntent);
            call.resolve();
        } catch (Exception e) {
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 获取当前统计数据
     * 服务未运行时返回默认值
     */
    public void getCurrentStats(PluginCall call) {
        // Unlike setExerciseType, this ignores the local flag and reads the service whenever an
        // instance exists.
        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service == null) {
                // 服务未运行，返回默认值
                JSObject result = new JSObject();
                // Defaults carry the same keys as a live reading, filled with zeros, false, empty
                // arrays or null, so callers can read every field without first checking whether
                // the service runs.
                result.put("distance", 0);
                result.put("duration", 0);
                result.put("calories", 0);
                result.put("pace", 0);
                result.put("stepFrequency", 0);
                result.put("stepStride", 0);
                result.put("startTime", 0);
                result.put("minuteStats", new JSONArray());
                result.put("locationHistory", new JSONArray());
                result.put("requiresVerification", false);
                result.put("verificationProb", 0.0);
                result.put("verificationRequiredAt", 0);
                result.put("verificationTimeoutAt", 0);
                result.put("isVerificationTimeout", false);
                result.put("isVerificationTimeoutConfirmed", false);
                result.put("verificationTimeoutCountdown", 0);
                result.put("isVerificationRequiredNotified", false);
                result.put("verificationRequiredNotifiedAt", 0);
                result.put("verificationTime", 0);
                result.put("verificationResult", null);
                result.put("verificationFailureReason", null);
                result.put("isStudentMode", false);
                result.put("exerciseType", null);
                result.put("verificationPhoto", null);
                call.resolve(result);
                return;
            }

            // Same serialization as stopTracking, but the service is left running and the flag is
            // not touched.
            ExerciseStats stats = service.getCurrentStats();
            long startTime = service.getStartTime();

            JSObject result = new JSObject();
            result.put("distance", stats.distance);
            result.put("duration", stats.duration);
            result.put("calories", stats.calories);
            result.put("pace", stats.pace);
            result.put("stepFrequency", stats.stepFrequency);
            result.put("stepStride", stats.stepStride);
            result.put("startTime", startTime);
            result.put("requiresVerification", stats.requiresVerification);
            result.put("verificationProb", stats.verificationProb);
            result.put("verificationRequiredAt", stats.verificationRequiredAt);
            result.put("verificationTimeoutAt", stats.verificationTimeoutAt);
            result.put("isVerificationTimeout", stats.isVerificationTimeout);
            result.put("isVerificationTimeoutConfirmed", stats.isVerificationTimeoutConfirmed);
            result.put("verificationTimeoutCountdown", stats.verificationTimeoutCountdown);
            result.put("isVerificationRequiredNotified", stats.isVerificationRequiredNotified);
            result.put("verificationRequiredNotifiedAt", stats.verificationRequiredNotifiedAt);
            result.put("verificationTime", stats.verificationTime);
            result.put("verificationResult", stats.verificationResult);
            result.put("verificationFailureReason", stats.verificationFailureReason);
            result.put("isStudentMode", stats.isStudentMode);
            result.put("exerciseType", stats.exerciseType);
            result.put("verificationPhoto", stats.verificationPhoto);

            // 分钟级统计
            JSONArray minuteStatsArray = new JSONArray();
            for (ExerciseStats.MinuteStats minute : stats.minuteStats) {
                JSONObject minuteObj = new JSONObject();
                minuteObj.put("timestamp", minute.timestamp);
                minuteObj.put("steps", minute.steps);
                minuteObj.put("distance", minute.distance);
                minuteObj.put("pace", minute.pace);
                minuteObj.put("frequency", minute.frequency);
                minuteObj.put("stride", minute.stride);
                minuteObj.put("speed", minute.speed);
                minuteStatsArray.put(minuteObj);
            }
            result.put("minuteStats", minuteStatsArray);

            // 地点历史
            JSONArray locationArray = new JSONArray();
            for (ExerciseStats.LocationPoint point : stats.locationHistory) {
                JSONObject locObj = new JSONObject();
                locObj.put("latitude", point.latitude);
                locObj.put("longitude", point.longitude);
                locObj.put("timestamp", point.timestamp);
                locObj.put("speed", point.speed);
                locationArray.put(locObj);
            }
            result.put("locationHistory", locationArray);

            call.resolve(result);
        } catch (Exception e) {
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 检查是否正在追踪
     */
    public void isTracking(PluginCall call) {
        // Reports only the local flag; whether a service instance exists is not checked.
        JSObject result = new JSObject();
        result.put("isTracking", isTracking.get());
        call.resolve(result);
    }

    /**
     * 检查验证状态
     * 返回是否需要验证和验证概率
     * 开发模式下，如果启用了强制认证，则直接返回需要验证
     * 直接从服务实例获取最新状态
     */
    public void checkVerificationStatus(PluginCall call) {
        // The forced flag is read from preferences on every call, so toggling it takes effect on
        // the next check without restarting tracking.
        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            JSObject result = new JSObject();

            // 如果服务未运行或未开始追踪，返回默认值
            if (service == null || !isTracking.get()) {
                result.put("requiresVerification", false);
                result.put("verificationProb", 0.0);
                call.resolve(result);
                return;
            }

            // 检查开发模式强制认证
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean forceVerification = prefs.getBoolean(KEY_DEV_FORCE_VERIFICATION, false);

            boolean requiresVerification;
            double verificationProb;

            if (forceVerification) {
                // 开发模式：直接返回需要认证
                Log.d(TAG, "【开发模式】用户手动开启强制认证，直接返回需要认证");
                requiresVerification = true;
                // 确保服务中的状态也被更新
                service.setVerificationRequired(true);
                // The probability 1.0 exists only in this response; the service is told just that
                // verification is required.
                verificationProb = 1.0;
            } else {
                // 直接从服务实例获取最新状态
                requiresVerification = service.isVerificationRequired();
                verificationProb = service.getCurrentVerificationProb();
            }

            result.put("requiresVerification", requiresVerification);
            result.put("verificationProb", verificationProb);
            call.resolve(result);
        } catch (Exception e) {
            // Failures resolve with the not-required defaults instead of rejecting.
            Log.e(TAG, "Error checking verification status", e);
            JSObject result = new JSObject();
            result.put("requiresVerification", false);
            result.put("verificationProb", 0.0);
            call.resolve(result);
        }
    }

    /**
     * 开发模式：设置强制认证开关
     */
    public void forceVerificationForDev(PluginCall call) {
        // enable defaults to true when absent. The flag is saved first, so it holds for later
        // checks even with no service running; the service itself is touched only while tracking.
        try {
            Boolean enable = call.getBoolean("enable", true);
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_DEV_FORCE_VERIFICATION, enable).apply();

            if (enable) {
                Log.d(TAG, "【开发模式】已启用强制认证");
                // 如果服务正在运行，立即设置需要验证
                ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
                if (service != null && isTracking.get()) {
                    service.setVerificationRequired(true);
                }
            } else {
                Log.d(TAG, "【开发模式】已禁用强制认证，恢复正常逻辑");
                // 如果禁用，重置验证状态，让正常逻辑重新生效
                ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
                if (service != null && isTracking.get()) {
                    // Turning the flag off resets the service's verification state instead of
                    // setting the required flag to false.
                    service.resetVerificationState();
                }
            }

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("enabled", enable);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error forcing verification for dev", e);
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 开发模式：获取当前强制认证状态
     */
    public void getDevForceVerificationStatus(PluginCall call) {
        // Reads the same key checkVerificationStatus uses, giving false when it was never set.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean enabled = prefs.getBoolean(KEY_DEV_FORCE_VERIFICATION, false);

            JSObject result = new JSObject();
            result.put("enabled", enabled);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting dev force verification status", e);
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 重置验证状态
     */
    public void resetVerificationStatus(PluginCall call) {
        // Resolves with success whether or not a service exists, and does not consult the tracking
        // flag.
        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service != null) {
                service.resetVerificationState();
                Log.d(TAG, "【重置认证状态】已重置服务的认证状态");
            } else {
                Log.d(TAG, "【重置认证状态】服务未运行，无需重置");
            }

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error resetting verification status", e);
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 获取复核超时时间（复核开始超时的时间戳）
     */
    public void getReviewTimeoutAt(PluginCall call) {
        // Zero stands for no timeout: it is returned when no service exists and also when reading
        // fails, because errors here resolve rather than reject.
        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            long timeoutAt = 0L;
            if (service != null) {
                timeoutAt = service.getVerificationTimeoutAt();
            }

            JSObject result = new JSObject();
            result.put("timeoutAt", timeoutAt);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting review timeout", e);
            call.resolve(new JSObject().put("timeoutAt", 0));
        }
    }

    /**
     * 确认复核超时
     */
    public void confirmVerificationTimeout(PluginCall call) {
        // Only a service instance is required; the tracking flag is not checked before the
        // confirmation is set.
        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service == null) {
                call.reject("SERVICE_NOT_RUNNING", "运动追踪服务未运行");
                return;
            }

            service.setVerificationTimeoutConfirmed(true);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("confirmed", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error confirming verification timeout", e);
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 设置验证需求通知状态
     */
    public void setVerificationRequiredNotified(PluginCall call) {
        // notified defaults to true and timestamp to the current epoch milliseconds; both defaults
        // are applied before the service check, and the values actually sent are echoed back.
        try {
            Boolean notified = call.getBoolean("notified", true);
            Long timestamp = call.getLong("timestamp");
            if (timestamp == null) {
                timestamp = System.currentTimeMillis();
            }

            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service == null) {
                call.reject("SERVICE_NOT_RUNNING", "运动追踪服务未运行");
                return;
            }

            service.setVerificationRequiredNotified(notified, timestamp);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("notified", notified);
            result.put("timestamp", timestamp);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error setting verification required notified", e);
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 设置验证结果
     */
    public void setVerificationResult(PluginCall call) {
        // result is the only required parameter; a missing timestamp becomes the current epoch
        // milliseconds and a missing failureReason stays null when passed to the service.
        try {
            Boolean result = call.getBoolean("result");
            if (result == null) {
                call.reject("INVALID_PARAMETER", "result 参数不能为空");
                return;
            }

            Long timestamp = call.getLong("timestamp");
            if (timestamp == null) {
                timestamp = System.currentTimeMillis();
            }

            String failureReason = call.getString("failureReason");

            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service == null) {
                call.reject("SERVICE_NOT_RUNNING", "运动追踪服务未运行");
                return;
            }

            service.setVerificationResult(result, timestamp, failureReason);

            JSObject resultObj = new JSObject();
            resultObj.put("success", true);
            resultObj.put("result", result);
            resultObj.put("timestamp", timestamp);
            // The failureReason key appears in the response only when a reason was given.
            if (failureReason != null) {
                resultObj.put("failureReason", failureReason);
            }
            call.resolve(resultObj);
        } catch (Exception e) {
            Log.e(TAG, "Error setting verification result", e);
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Returns the flag directly instead of answering through a PluginCall.
     */
    public boolean getIsTracking() {
        return isTracking.get();
    }

    /**
     * Logs the value through Capacitor's Logger and returns it unchanged.
     */
    public String echo(String value) {
        Logger.info("Echo", value);
        return value;
    }

    /**
     * 获取默认运动类型
     */
    private static JSONArray getDefaultExerciseTypes() {
        // A new array is built on every call, so a caller changing what it gets cannot alter later
        // defaults. The catch covers JSONException from put, in which case only the entries added
        // so far are returned.
        JSONArray defaultTypes = new JSONArray();
        try {
            JSONObject exercise1 = new JSONObject();
            exercise1.put("id", 1);
            exercise1.put("name", "跑步");
            exercise1.put("icon", "running");
            exercise1.put("title", "开始跑步");
            exercise1.put("subtitle", "记录每一次奔跑，见证每一次成长");
            defaultTypes.put(exercise1);

            JSONObject exercise2 = new JSONObject();
            exercise2.put("id", 2);
            exercise2.put("name", "健走");
            exercise2.put("icon", "walk");
            exercise2.put("title", "开始健走");
            exercise2.put("subtitle", "轻松健走，保持每日好状态");
            defaultTypes.put(exercise2);
        } catch (Exception e) {
            Log.e(TAG, "Error creating default exercise types", e);
        }
        return defaultTypes;
    }

    /**
     * 获取运动类型列表
     */
    public void getExerciseTypes(PluginCall call) {
        // Fallback order: a missing or empty string, unparsable JSON and a stored empty array all
        // yield the defaults; defaults are never written back, so a first run and a reset list
        // read the same.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String typesJson = prefs.getString(KEY_EXERCISE_TYPES, null);

            JSONArray types;
            if (typesJson == null || typesJson.isEmpty()) {
                // 如果没有保存的类型，返回默认值（但不保存）
                types = getDefaultExerciseTypes();
            } else {
                try {
                    types = new JSONArray(typesJson);
                    if (types.length() == 0) {
                        types = getDefaultExerciseTypes();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing saved exercise types", e);
                    types = getDefaultExerciseTypes();
                }
            }

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("types", types);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting exercise types", e);
            JSObject result = new JSObject();
            // Even on failure success stays true and the defaults are returned, so this call never
            // rejects.
            result.put("success", true);
            result.put("types", getDefaultExerciseTypes());
            call.resolve(result);
        }
    }

    /**
     * 设置运动类型列表
     */
    public void setExerciseTypes(PluginCall call) {
        try {
            // A missing or empty types value is rejected before any entry is examined.
            JSONArray types = call.getArray("types");
            if (types == null || types.length() == 0) {
                call.reject("INVALID_PARAMETER", "types 参数不能为空，且必须是数组");
                return;
            }

            // 验证数据格式
            for (int i = 0; i < types.length(); i++) {
                try {
                    // Every entry is checked before anything is saved, so one bad entry leaves the
                    // stored list untouched. Positions are 1-based: a second entry
                    // {"id":"x","name":"b"} fails getInt and is rejected as entry 2; a non-object
                    // element makes getJSONObject throw and is reported the same way.
                    JSONObject type = types.getJSONObject(i);
                    if (!type.has("id") || !type.has("name")) {
                        call.reject("INVALID_PARAMETER", "第 " + (i + 1) + " 个类型缺少 id 或 name 字段");
                        return;
                    }
                    // 验证 id 是数字
                    type.getInt("id");
                    // 验证 name 是字符串且不为空
                    String name = type.getString("name");
                    if (name == null || name.isEmpty()) {
                        call.reject("INVALID_PARAMETER", "第 " + (i + 1) + " 个类型的 name 字段不能为空");
                        return;
                    }
                } catch (Exception e) {
                    call.reject("INVALID_PARAMETER", "第 " + (i + 1) + " 个类型格式错误: " + e.getMessage());
                    return;
                }
            }

            // The validated array replaces any earlier list as a whole; extra fields on each entry
            // are stored as given.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_EXERCISE_TYPES, types.toString()).apply();

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("types", types);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error saving exercise types", e);
            call.reject("SET_FAILED", "设置失败: " + e.getMessage());
        }
    }

    /**
     * 重置运动类型列表（恢复默认类型）
     */
    public void resetExerciseTypes(PluginCall call) {
        // Removing the key, rather than storing the defaults, makes getExerciseTypes build the
        // defaults afresh at read time.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // 删除保存的类型
            prefs.edit().remove(KEY_EXERCISE_TYPES).apply();

            JSONArray defaultTypes = getDefaultExerciseTypes();
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("types", defaultTypes);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error resetting exercise types", e);
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 保存运动记录
     */
    public void saveExerciseRecord(PluginCall call) {
        // The record is round-tripped through its JSON text to get a plain JSONObject; text that
        // fails to parse is rejected as a parameter error before anything is stored.
        try {
            JSObject recordObj = call.getObject("record");
            if (recordObj == null) {
                call.reject("INVALID_PARAMETER", "record 参数不能为空");
                return;
            }

            // 将 JSObject 转换为 JSONObject 以便处理
            JSONObject record;
            try {
                record = new JSONObject(recordObj.toString());
            } catch (Exception e) {
                Log.e(TAG, "Error converting JSObject to JSONObject", e);
                call.reject("INVALID_PARAMETER", "record 参数格式错误: " + e.getMessage());
                return;
            }

            // 确保记录有ID和创建时间
            if (!record.has("id") || record.isNull("id")) {
                // A missing or JSON-null id becomes the current epoch milliseconds as a string,
                // e.g. "12345"; two records saved in the same millisecond share an id, and
                // deleteExerciseRecord would then remove both.
                record.put("id", String.valueOf(System.currentTimeMillis()));
            }
            if (!record.has("createdAt") || record.isNull("createdAt")) {
                // 使用 ISO 8601 格式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                record.put("createdAt", sdf.format(new Date()));
            }

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The whole list is read, rebuilt and written back; prepending keeps the newest save
            // at index 0, e.g. [B, A] becomes [new, B, A].
            String recordsJson = prefs.getString(KEY_EXERCISE_RECORDS, "[]");
            JSONArray records = new JSONArray(recordsJson);

            // 将新记录添加到数组开头（最新的在前面）
            JSONArray newRecords = new JSONArray();
            newRecords.put(record);

            // 添加原有记录
            for (int i = 0; i < records.length(); i++) {
                newRecords.put(records.get(i));
            }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following read in this process already sees the new list.
            prefs.edit().putString(KEY_EXERCISE_RECORDS, newRecords.toString()).apply();

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("record", record);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error saving exercise record", e);
            call.reject("SAVE_FAILED", "保存失败: " + e.getMessage());
        }
    }

    /**
     * 获取运动记录列表
     */
    public void getExerciseRecords(PluginCall call) {
        // A stored value that is not valid JSON resolves with success false, the error text and an
        // empty list instead of rejecting.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String recordsJson = prefs.getString(KEY_EXERCISE_RECORDS, "[]");

            JSONArray records = new JSONArray(recordsJson);
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("records", records);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting exercise records", e);
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("error", e.getMessage());
            result.put("records", new JSONArray());
            call.resolve(result);
        }
    }

    /**
     * 删除单条运动记录
     */
    public void deleteExerciseRecord(PluginCall call) {
        try {
            // Every record whose id equals recordId is dropped and records without an id are kept;
            // a recordId matching nothing still resolves with success after rewriting the list
            // unchanged.
            String recordId = call.getString("recordId");
            if (recordId == null || recordId.isEmpty()) {
                call.reject("INVALID_PARAMETER", "recordId 参数不能为空");
                return;
            }

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String recordsJson = prefs.getString(KEY_EXERCISE_RECORDS, "[]");
            JSONArray records = new JSONArray(recordsJson);

            // 过滤掉要删除的记录
            JSONArray newRecords = new JSONArray();
            for (int i = 0; i < records.length(); i++) {
                // getJSONObject throws if any stored element is not an object, which rejects the
                // whole delete and leaves the stored list as it was.
                JSONObject record = records.getJSONObject(i);
                String id = record.optString("id", null);
                if (id == null || !id.equals(recordId)) {
                    newRecords.put(record);
                }
            }

            prefs.edit().putString(KEY_EXERCISE_RECORDS, newRecords.toString()).apply();

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error deleting exercise record", e);
            call.reject("DELETE_FAILED", "删除失败: " + e.getMessage());
        }
    }

    /**
     * 清除所有运动记录
     */
    public void clearExerciseRecords(PluginCall call) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // With the key removed, later reads fall back to "[]", the same as before any record
            // was saved.
            prefs.edit().remove(KEY_EXERCISE_RECORDS).apply();

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error clearing exercise records", e);
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 检查并恢复快照（如果存在，保存为运动记录）
     */
    private void checkAndRecoverSnapshot() {
        // Runs from the constructor, so a snapshot left by a session that ended without
        // stopTracking becomes a record the next time this class is created. Exceptions are only
        // logged, so construction never fails because of recovery.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String snapshotJson = prefs.getString(KEY_EXERCISE_SNAPSHOT, null);
            
            if (snapshotJson == null || snapshotJson.isEmpty()) {
                Log.d(TAG, "No exercise snapshot found, skipping recovery");
                return;
            }

            Log.d(TAG, "Found exercise snapshot, attempting to recover...");
            
            // Only startTime is required; a valid snapshot is stored as is, and the save adds id
            // and createdAt because saveSnapshot writes neither.
            try {
                // 解析快照数据
                JSONObject snapshot = new JSONObject(snapshotJson);
                
                // 验证快照数据是否有效（至少要有startTime）
                if (!snapshot.has("startTime")) {
                    Log.w(TAG, "Snapshot missing startTime, clearing invalid snapshot");
                    clearSnapshot();
                    return;
                }

                // 直接将快照保存为运动记录
                saveExerciseRecordInternal(snapshot);
                // saveExerciseRecordInternal catches its own errors, so this point is reached and
                // the snapshot cleared even if the record could not be stored.
                Log.d(TAG, "Exercise snapshot recovered and saved as exercise record");

                // 删除快照
                clearSnapshot();
                
            } catch (Exception e) {
                Log.e(TAG, "Error recovering exercise snapshot", e);
                // 恢复失败时也删除快照，避免重复恢复
                clearSnapshot();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking exercise snapshot", e);
        }
    }

    /**
     * 保存运动快照（覆盖保存）
     */
    public static void saveSnapshot(Context context, ExerciseStats stats, long startTime) {
        // Static and Context-based, so it runs without an instance of this class; each call
        // replaces the single stored snapshot, and any error is only logged.
        try {
            JSONObject snapshot = new JSONObject();
            snapshot.put("distance", stats.distance);
            snapshot.put("duration", stats.duration);
            snapshot.put("calories", stats.calories);
            snapshot.put("pace", stats.pace);
            snapshot.put("stepFrequency", stats.stepFrequency);
            snapshot.put("stepStride", stats.stepStride);
            snapshot.put("startTime", startTime);
            snapshot.put("requiresVerification", stats.requiresVerification);
            snapshot.put("verificationProb", stats.verificationProb);
            snapshot.put("verificationRequiredAt", stats.verificationRequiredAt);
            snapshot.put("verificationTimeoutAt", stats.verificationTimeoutAt);
            snapshot.put("isVerificationTimeout", stats.isVerificationTimeout);
            snapshot.put("isVerificationTimeoutConfirmed", stats.isVerificationTimeoutConfirmed);
            snapshot.put("verificationTimeoutCountdown", stats.verificationTimeoutCountdown);
            snapshot.put("isVerificationRequiredNotified", stats.isVerificationRequiredNotified);
            snapshot.put("verificationRequiredNotifiedAt", stats.verificationRequiredNotifiedAt);
            snapshot.put("verificationTime", stats.verificationTime);
            // Nullable fields are stored as JSONObject.NULL because org.json's put with a null
            // value removes the key; this keeps every key present in the saved text.
            snapshot.put("verificationResult", stats.verificationResult != null ? stats.verificationResult : JSONObject.NULL);
            snapshot.put("verificationFailureReason", stats.verificationFailureReason != null ? stats.verificationFailureReason : JSONObject.NULL);
            snapshot.put("isStudentMode", stats.isStudentMode);
            snapshot.put("exerciseType", stats.exerciseType != null ? stats.exerciseType : JSONObject.NULL);
            snapshot.put("verificationPhoto", stats.verificationPhoto != null ? stats.verificationPhoto : JSONObject.NULL);

            // 分钟级统计
            JSONArray minuteStatsArray = new JSONArray();
            // Minute and location entries use the same field names as stopTracking's result, so a
            // recovered record matches a stopped one.
            for (ExerciseStats.MinuteStats minute : stats.minuteStats) {
                JSONObject minuteObj = new JSONObject();
                minuteObj.put("timestamp", minute.timestamp);
                minuteObj.put("steps", minute.steps);
                minuteObj.put("distance", minute.distance);
                minuteObj.put("pace", minute.pace);
                minuteObj.put("frequency", minute.frequency);
                minuteObj.put("stride", minute.stride);
                minuteObj.put("speed", minute.speed);
                minuteStatsArray.put(minuteObj);
            }
            snapshot.put("minuteStats", minuteStatsArray);

            // 地点历史
            JSONArray locationArray = new JSONArray();
            for (ExerciseStats.LocationPoint point : stats.locationHistory) {
                JSONObject locObj = new JSONObject();
                locObj.put("latitude", point.latitude);
                locObj.put("longitude", point.longitude);
                locObj.put("timestamp", point.timestamp);
                locObj.put("speed", point.speed);
                locationArray.put(locObj);
            }
            snapshot.put("locationHistory", locationArray);

            // 保存快照（覆盖方式）
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_EXERCISE_SNAPSHOT, snapshot.toString()).apply();
            Log.d(TAG, "Exercise snapshot saved");
        } catch (Exception e) {
            Log.e(TAG, "Error saving exercise snapshot", e);
        }
    }

    /**
     * 清除快照
     */
    public static void clearSnapshot(Context context) {
        // Removing an absent key has no effect, so this can run whether or not a snapshot was ever
        // saved.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().remove(KEY_EXERCISE_SNAPSHOT).apply();
            Log.d(TAG, "Exercise snapshot cleared");
        } catch (Exception e) {
            Log.e(TAG, "Error clearing exercise snapshot", e);
        }
    }

    /**
     * 清除快照（实例方法）
     */
    private void clearSnapshot() {
        // Delegates to the static version with this instance's context.
        clearSnapshot(context);
    }

    /**
     * 内部方法：保存运动记录（用于快照恢复等内部场景）
     */
    private void saveExerciseRecordInternal(JSONObject record) {
        // Same id, createdAt and prepend steps as saveExerciseRecord, but failures are only
        // logged, so the caller cannot tell whether the record was stored.
        try {
            // 确保记录有ID和创建时间
            if (!record.has("id") || record.isNull("id")) {
                record.put("id", String.valueOf(System.currentTimeMillis()));
            }
            if (!record.has("createdAt") || record.isNull("createdAt")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                record.put("createdAt", sdf.format(new Date()));
            }

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String recordsJson = prefs.getString(KEY_EXERCISE_RECORDS, "[]");
            JSONArray records = new JSONArray(recordsJson);

            // 将新记录添加到数组开头（最新的在前面）
            JSONArray newRecords = new JSONArray();
            newRecords.put(record);

            // 添加原有记录
            for (int i = 0; i < records.length(); i++) {
                newRecords.put(records.get(i));
            }

            prefs.edit().putString(KEY_EXERCISE_RECORDS, newRecords.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Error saving exercise record internally", e);
        }
    }

}
