/*
 * Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push); see README.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;

public class PushInitConfig {
    private final Application application;
    private final String appKey;

    private PushInitConfig(Builder builder) {
        application = builder.application;
        appKey = builder.appKey;
    }

    public Application getApplication() {
        return application;
    }

    public String getAppKey() {
        return appKey;
    }

    public static class Builder {
        private Application application;
        private String appKey;

        public Builder application(Application application) {
            this.application = application;
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /** Taken and not kept: this stand-in talks to no server. */
        public Builder appSecret(String appSecret) {
            return this;
        }

        public PushInitConfig build() {
            return new PushInitConfig(this);
        }
    }
}
