/*
 * Bridges broadcasts from the exercise service to the Capacitor plugin. A nested BroadcastReceiver
 * listens for two actions: a countdown update carrying two values, and a full stats update whose
 * extras are copied into a fresh ExerciseStats, with lists of Bundles rebuilt as MinuteStats and
 * LocationPoint entries, then forwarded with the start time to the plugin's send methods. The
 * owner must call setPlugin and register before anything is forwarded; until a plugin is set,
 * broadcasts are dropped without a log. unregister tolerates being called without a prior
 * register.
 */
package cc.fss.walking.exercise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class ExerciseStatsReceiver {
    
    /**
     * The filter matches only these two strings, so a sender must use them exactly.
     */
    public static final String ACTION_STATS_UPDATE = "cc.fss.walking.exercise.ACTION_STATS_UPDATE";
    public static final String ACTION_COUNTDOWN_UPDATE = "cc.fss.walking.exercise.ACTION_COUNTDOWN_UPDATE";
    
    private final Context context;
    private final InternalReceiver receiver;
    /**
     * Not final and set after construction; onReceive drops every broadcast while it is null.
     */
    private ExerciseTrackingPlugin plugin;
    
    public ExerciseStatsReceiver(Context context) {
        this.context = context;
        this.receiver = new InternalReceiver();
        // The receiver class is static, so it reaches the plugin through this back reference
        // instead of an outer instance.
        this.receiver.setParent(this);
    }
    
    public void setPlugin(ExerciseTrackingPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Both branches register as not exported, so the two actions are meant to come from within
     * this app.
     */
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STATS_UPDATE);
        filter.addAction(ACTION_COUNTDOWN_UPDATE);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 必须指定 RECEIVER_NOT_EXPORTED 或 RECEIVER_EXPORTED
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 there is no export flag. ContextCompat guards the receiver with the
            // app's own signature permission (declared in the manifest) instead.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }
    
    public void unregister() {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, so
            // calling this twice, or before register, is harmless.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // 如果没有注册的接收器，忽略异常
        }
    }
    
    public static class InternalReceiver extends BroadcastReceiver {
        private ExerciseStatsReceiver parent;
        
        public void setParent(ExerciseStatsReceiver parent) {
            this.parent = parent;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops the broadcast when no plugin is attached yet, for example between construction
            // and setPlugin.
            if (parent == null || parent.plugin == null) return;
            
            String action = intent.getAction();
            
            // Countdown broadcasts are handled first and return early, so they never build an
            // ExerciseStats; missing extras read as 0 and false.
            if (ACTION_COUNTDOWN_UPDATE.equals(action)) {
                try {
                    int countdown = intent.getIntExtra("countdown", 0);
                    boolean isTimeout = intent.getBooleanExtra("isTimeout", false);
                    parent.plugin.sendCountdownUpdate(countdown, isTimeout);
                } catch (Exception e) {
                    Log.e("ExerciseStatsReceiver", "Error processing countdown update", e);
                }
                return;
            }
            
            // Any other action is ignored.
            if (!ACTION_STATS_UPDATE.equals(action)) return;
            
            try {
                ExerciseStats stats = new ExerciseStats();
                stats.distance = intent.getDoubleExtra("distance", 0.0);
                stats.duration = intent.getDoubleExtra("duration", 0.0);
                stats.calories = intent.getDoubleExtra("calories", 0.0);
                stats.pace = intent.getDoubleExtra("pace", 0.0);
                stats.stepFrequency = intent.getDoubleExtra("stepFrequency", 0.0);
                stats.stepStride = intent.getDoubleExtra("stepStride", 0.0);
                
                // startTime has no field in ExerciseStats, so it is kept aside and passed
                // separately to sendStatsUpdate; a missing extra gives 0.
                long startTime = intent.getLongExtra("startTime", 0L);
                
                stats.requiresVerification = intent.getBooleanExtra("requiresVerification", false);
                stats.verificationProb = intent.getDoubleExtra("verificationProb", 0.0);
                stats.verificationRequiredAt = intent.getLongExtra("verificationRequiredAt", 0L);
                stats.verificationTimeoutAt = intent.getLongExtra("verificationTimeoutAt", 0L);
                stats.isVerificationTimeout = intent.getBooleanExtra("isVerificationTimeout", false);
                stats.isVerificationTimeoutConfirmed = intent.getBooleanExtra("isVerificationTimeoutConfirmed", false);
                stats.verificationTimeoutCountdown = intent.getIntExtra("verificationTimeoutCountdown", 0);
                stats.isVerificationRequiredNotified = intent.getBooleanExtra("isVerificationRequiredNotified", false);
                stats.verificationRequiredNotifiedAt = intent.getLongExtra("verificationRequiredNotifiedAt", 0L);
                
                stats.verificationTime = intent.getLongExtra("verificationTime", 0L);
                // getBooleanExtra cannot express absence, so hasExtra decides between a real
                // result and null for no result yet.
                if (intent.hasExtra("verificationResult")) {
                    stats.verificationResult = intent.getBooleanExtra("verificationResult", false);
                } else {
                    stats.verificationResult = null;
                }
                stats.verificationFailureReason = intent.getStringExtra("verificationFailureReason");
                // An empty reason is treated like no reason, so JS sees null in both cases.
                if (stats.verificationFailureReason != null && stats.verificationFailureReason.isEmpty()) {
                    stats.verificationFailureReason = null;
                }
                stats.isStudentMode = intent.getBooleanExtra("isStudentMode", false);
                // -1 marks a missing extra; any negative value becomes null while 0 and up are
                // kept, so an extra of 2 gives exerciseType 2.
                int exerciseType = intent.getIntExtra("exerciseType", -1);
                if (exerciseType >= 0) {
                    stats.exerciseType = exerciseType;
                } else {
                    stats.exerciseType = null;
                }
                // The photo is never read from the broadcast, so updates forwarded from here
                // always carry null for it.
                stats.verificationPhoto = null;
                
                // Each element is a Bundle; a missing list leaves minuteStats as the empty list
                // created by ExerciseStats, never null.
                ArrayList<Bundle> minuteStatsList = intent.getParcelableArrayListExtra("minuteStats");
                if (minuteStatsList != null) {
                    for (Bundle bundle : minuteStatsList) {
                        // timestamp, steps, distance and pace fall back to the Bundle getters'
                        // zero defaults; the last three name 0.0 explicitly, with the same effect.
                        ExerciseStats.MinuteStats minute = new ExerciseStats.MinuteStats(
                            bundle.getLong("timestamp"),
                            bundle.getInt("steps"),
                            bundle.getDouble("distance"),
                            bundle.getDouble("pace"),
                            bundle.getDouble("frequency", 0.0),
                            bundle.getDouble("stride", 0.0),
                            bundle.getDouble("speed", 0.0)
                        );
                        stats.minuteStats.add(minute);
                    }
                }
                
                ArrayList<Bundle> locationList = intent.getParcelableArrayListExtra("locationHistory");
                if (locationList != null) {
                    for (Bundle bundle : locationList) {
                        ExerciseStats.LocationPoint point = new ExerciseStats.LocationPoint(
                            bundle.getDouble("latitude"),
                            bundle.getDouble("longitude"),
                            bundle.getLong("timestamp"),
                            bundle.getDouble("speed", 0.0)
                        );
                        stats.locationHistory.add(point);
                    }
                }
                
                // Registered without a Handler, so this runs on the main thread that delivers the
                // broadcast.
                parent.plugin.sendStatsUpdate(stats, startTime);
                
            } catch (Exception e) {
                // Any exception, such as a list holding something other than Bundles, drops the
                // whole update instead of forwarding partial stats.
                Log.e("ExerciseStatsReceiver", "Error processing stats update", e);
            }
        }
    }
}
