/*
 * Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push); see README.
 */
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static CloudPushService service = new CloudPushService(null);

    public static void init(PushInitConfig config) {
        service = new CloudPushService(config);
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
