/*
 * Plain mutable holder for one snapshot of an exercise session: totals, verification state, and
 * lists of per-minute and per-location samples. It has no logic of its own; ExerciseStatsReceiver
 * fills one from a broadcast Intent and ExerciseTrackingPlugin copies it to JSON field by field,
 * so a new field must be handled in both places.
 */
package cc.fss.walking.exercise;

import java.util.ArrayList;
import java.util.List;

/**
 * 运动数据统计
 */
public class ExerciseStats {
    public double distance;
    public double duration;
    public double calories;
    public double pace;
    public double stepFrequency;
    public double stepStride;
    
    public boolean requiresVerification;
    public double verificationProb;
    /**
     * When filled by ExerciseStatsReceiver, these timestamps and counters are 0 if the sender left
     * the extra out.
     */
    public long verificationRequiredAt;
    public long verificationTimeoutAt;
    public boolean isVerificationTimeout;
    public boolean isVerificationTimeoutConfirmed;
    public int verificationTimeoutCountdown;
    public boolean isVerificationRequiredNotified;
    public long verificationRequiredNotifiedAt;
    public long verificationTime = 0L;
    /**
     * A Boolean rather than boolean so null can mean no result yet, distinct from a false result.
     */
    public Boolean verificationResult = null;
    public String verificationFailureReason = null;
    public boolean isStudentMode = false;
    /**
     * Null when no type was sent; the receiver maps a missing or negative extra to null.
     */
    public Integer exerciseType = null;
    public String verificationPhoto = null;
    
    // 分钟统计数据
    public List<MinuteStats> minuteStats = new ArrayList<>();
    
    // 位置历史数据
    public List<LocationPoint> locationHistory = new ArrayList<>();
    
    /**
     * One per-minute sample; the receiver defaults frequency, stride and speed to 0 when a Bundle
     * lacks them.
     */
    public static class MinuteStats {
        public long timestamp;
        public int steps;
        public double distance;
        public double pace;
        public double frequency;
        public double stride;
        public double speed;
        
        public MinuteStats(long timestamp, int steps, double distance, double pace, double frequency, double stride, double speed) {
            this.timestamp = timestamp;
            this.steps = steps;
            this.distance = distance;
            this.pace = pace;
            this.frequency = frequency;
            this.stride = stride;
            this.speed = speed;
        }
    }
    
    /**
     * One recorded position; the receiver defaults speed to 0 when the Bundle lacks it.
     */
    public static class LocationPoint {
        public double latitude;
        public double longitude;
        public long timestamp;
        public double speed;
        
        public LocationPoint(double latitude, double longitude, long timestamp, double speed) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.timestamp = timestamp;
            this.speed = speed;
        }
    }
}
