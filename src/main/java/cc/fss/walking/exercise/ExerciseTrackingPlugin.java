/*
 * Exposes exercise tracking to JavaScript as the Capacitor plugin named ExerciseTracking. load
 * creates one ExerciseTracking implementation and hands it this plugin, so each @PluginMethod can
 * forward its PluginCall unchanged. Only startTracking and requestPermissionsForTracking save
 * their call first, because handleRequestPermissionsResult later looks up the saved call to finish
 * them. In the other direction, sendStatsUpdate and sendCountdownUpdate turn native data into
 * JSObjects and notify the onStatsUpdate and onCountdownUpdate listeners. The two request codes in
 * the annotation identify the permission requests whose results come back to this plugin.
 */
package cc.fss.walking.exercise;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "ExerciseTracking", requestCodes = {ExerciseTracking.PERMISSION_REQUEST_CODE,
        ExerciseTracking.ACTIVITY_RECOGNITION_PERMISSION_REQUEST_CODE})
public class ExerciseTrackingPlugin extends Plugin {

    // Created in load; the plugin methods assume load has run, since none checks it for null.
    private ExerciseTracking implementation;

    @Override
    public void load() {
        super.load();
        implementation = new ExerciseTracking(getContext());
        implementation.setPlugin(this);
    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");
        JSObject ret = new JSObject();
        // Returns the implementation's result under the same key the call supplied it in.
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    @PluginMethod
    public void startTracking(PluginCall call) {
        // Saved before delegating so that, if a permission prompt is shown,
        // handleRequestPermissionsResult can find this call.
        saveCall(call);
        implementation.startTracking(call, getActivity());
    }

    @PluginMethod
    public void requestPermissionsForTracking(PluginCall call) {
        // Same pattern as startTracking: the saved call is what the permission result is later
        // matched to.
        saveCall(call);
        implementation.requestPermissionsForTracking(call, getActivity());
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Base handling runs first; then the saved call, if there is one, goes to the
        // implementation with the raw results. With no saved call the result is ignored here.
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        PluginCall savedCall = getSavedCall();
        if (savedCall != null) {
            implementation.handleRequestPermissionsResult(requestCode, permissions, grantResults, savedCall);
        }
    }
    
    // This and the following methods forward the call unchanged; resolving or rejecting it is left
    // to the implementation.
    @PluginMethod
    public void stopTracking(PluginCall call) {
        implementation.stopTracking(call);
    }
    
    @PluginMethod
    public void setMuted(PluginCall call) {
        implementation.setMuted(call);
    }
    
    @PluginMethod
    public void getCurrentStats(PluginCall call) {
        implementation.getCurrentStats(call);
    }
    
    @PluginMethod
    public void isTracking(PluginCall call) {
        implementation.isTracking(call);
    }
    
    @PluginMethod
    public void checkVerificationStatus(PluginCall call) {
        implementation.checkVerificationStatus(call);
    }
    
    @PluginMethod
    public void forceVerificationForDev(PluginCall call) {
        implementation.forceVerificationForDev(call);
    }
    
    @PluginMethod
    public void getDevForceVerificationStatus(PluginCall call) {
        implementation.getDevForceVerificationStatus(call);
    }
    
    @PluginMethod
    public void resetVerificationStatus(PluginCall call) {
        implementation.resetVerificationStatus(call);
    }
    
    @PluginMethod
    public void getReviewTimeoutAt(PluginCall call) {
        implementation.getReviewTimeoutAt(call);
    }
    
    @PluginMethod
    public void confirmVerificationTimeout(PluginCall call) {
        implementation.confirmVerificationTimeout(call);
    }
    
    @PluginMethod
    public void setVerificationRequiredNotified(PluginCall call) {
        implementation.setVerificationRequiredNotified(call);
    }
    
    @PluginMethod
    public void setVerificationResult(PluginCall call) {
        implementation.setVerificationResult(call);
    }
    
    @PluginMethod
    public void setExerciseType(PluginCall call) {
        implementation.setExerciseType(call);
    }

    @PluginMethod
    public void setVerificationPhoto(PluginCall call) {
        implementation.setVerificationPhoto(call);
    }

    @PluginMethod
    public void getExerciseTypes(PluginCall call) {
        implementation.getExerciseTypes(call);
    }

    @PluginMethod
    public void setExerciseTypes(PluginCall call) {
        implementation.setExerciseTypes(call);
    }

    @PluginMethod
    public void resetExerciseTypes(PluginCall call) {
        implementation.resetExerciseTypes(call);
    }

    @PluginMethod
    public void saveExerciseRecord(PluginCall call) {
        implementation.saveExerciseRecord(call);
    }

    @PluginMethod
    public void getExerciseRecords(PluginCall call) {
        implementation.getExerciseRecords(call);
    }

    @PluginMethod
    public void deleteExerciseRecord(PluginCall call) {
        implementation.deleteExerciseRecord(call);
    }

    @PluginMethod
    public void clearExerciseRecords(PluginCall call) {
        implementation.clearExerciseRecords(call);
    }
    
    /**
     * 发送状态更新给 JS
     */
    public void sendStatsUpdate(ExerciseStats stats, long startTime) {
        // Keys mirror the ExerciseStats field names, which in turn match the Intent extras read by
        // ExerciseStatsReceiver.
        try {
            JSObject data = new JSObject();
            data.put("distance", stats.distance);
            data.put("duration", stats.duration);
            data.put("calories", stats.calories);
            data.put("pace", stats.pace);
            data.put("stepFrequency", stats.stepFrequency);
            data.put("stepStride", stats.stepStride);
            data.put("startTime", startTime);
            
            // 验证状态
            data.put("requiresVerification", stats.requiresVerification);
            data.put("verificationProb", stats.verificationProb);
            data.put("verificationRequiredAt", stats.verificationRequiredAt);
            data.put("verificationTimeoutAt", stats.verificationTimeoutAt);
            data.put("isVerificationTimeout", stats.isVerificationTimeout);
            data.put("isVerificationTimeoutConfirmed", stats.isVerificationTimeoutConfirmed);
            data.put("verificationTimeoutCountdown", stats.verificationTimeoutCountdown);
            data.put("isVerificationRequiredNotified", stats.isVerificationRequiredNotified);
            data.put("verificationRequiredNotifiedAt", stats.verificationRequiredNotifiedAt);
            data.put("verificationTime", stats.verificationTime);
            // verificationResult, verificationFailureReason and exerciseType may be null here,
            // meaning no result, no reason and no type.
            data.put("verificationResult", stats.verificationResult);
            data.put("verificationFailureReason", stats.verificationFailureReason);
            data.put("isStudentMode", stats.isStudentMode);
            data.put("exerciseType", stats.exerciseType);
            // Always null for updates built by ExerciseStatsReceiver, which never fills it.
            data.put("verificationPhoto", stats.verificationPhoto);
            
            // 分钟统计数据
            JSONArray minuteStatsArray = new JSONArray();
            // Each MinuteStats becomes a plain JSONObject with the same seven values, in list
            // order.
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
            data.put("minuteStats", minuteStatsArray);
            
            // 位置历史数据
            JSONArray locationHistoryArray = new JSONArray();
            // Location points are copied the same way; an empty history yields an empty array,
            // never a missing key.
            for (ExerciseStats.LocationPoint point : stats.locationHistory) {
                JSONObject pointObj = new JSONObject();
                pointObj.put("latitude", point.latitude);
                pointObj.put("longitude", point.longitude);
                pointObj.put("timestamp", point.timestamp);
                pointObj.put("speed", point.speed);
                locationHistoryArray.put(pointObj);
            }
            data.put("locationHistory", locationHistoryArray);
            
            // Delivered to the JS listeners registered for onStatsUpdate at this moment.
            notifyListeners("onStatsUpdate", data);
        } catch (Exception e) {
            // A JSONException, for example from a NaN or infinite pace in a minute sample, which
            // JSONObject.put rejects, lands here and the whole update is dropped.
            Log.e("ExerciseTrackingPlugin", "Error sending stats update", e);
        }
    }
    
    /**
     * 发送倒计时更新给 JS
     */
    public void sendCountdownUpdate(int countdown, boolean isTimeout) {
        try {
            JSObject data = new JSObject();
            // Only these two keys are sent; no stats are attached.
            data.put("countdown", countdown);
            data.put("isTimeout", isTimeout);
            
            // Goes to onCountdownUpdate listeners; on any error it is logged and the update
            // dropped.
            notifyListeners("onCountdownUpdate", data);
        } catch (Exception e) {
            Log.e("ExerciseTrackingPlugin", "Error sending countdown update", e);
        }
    }
}
