/*
 * Stand-in for Aliyun EMAS APM (com.aliyun.emas.apm); see README. It starts the components that the options
 * name (each one logs that it runs) and refuses to start without preStart; nothing is reported anywhere.
 */
package com.aliyun.emas.apm;

import android.util.Log;

public class Apm {
    private static final String TAG = "Apm";
    private static ApmOptions options;

    public static synchronized void preStart(ApmOptions apmOptions) {
        if (apmOptions.application == null || apmOptions.appKey == null) {
            throw new IllegalArgumentException("ApmOptions need an application and an app key");
        }
        options = apmOptions;
    }

    public static synchronized void start() {
        if (options == null) {
            throw new IllegalStateException("Apm.preStart must come before Apm.start");
        }
        for (Class<?> component : options.components) {
            Log.i(TAG, "component started: " + component.getSimpleName());
        }
    }
}
