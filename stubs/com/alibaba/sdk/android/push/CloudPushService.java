/*
 * Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push); see README. Registration happens on this
 * device only: it succeeds when init was given an application and an app key, and makes the device id.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;

import java.util.UUID;

public class CloudPushService {
    private static final String TAG = "CloudPushService";
    private final PushInitConfig config;
    private int logLevel;
    private String deviceId;

    public CloudPushService(PushInitConfig config) {
        this.config = config;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void register(Context context, CommonCallback callback) {
        if (config == null || config.getApplication() == null || config.getAppKey() == null
                || config.getAppKey().isEmpty()) {
            callback.onFailed("NOT_INITIALIZED", "PushServiceFactory.init needs an application and an app key");
            return;
        }
        deviceId = UUID.randomUUID().toString().replace("-", "");
        if (logLevel > 0) {
            Log.i(TAG, "registered " + context.getPackageName() + " as " + deviceId);
        }
        callback.onSuccess("success");
    }

    public String getDeviceId() {
        return deviceId;
    }
}
