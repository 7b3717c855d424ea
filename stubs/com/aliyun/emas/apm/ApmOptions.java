/*
 * Stand-in for Aliyun EMAS APM (com.aliyun.emas.apm), which no registry here serves and which reports to
 * Aliyun's servers; see README.
 */
package com.aliyun.emas.apm;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class ApmOptions {
    final Application application;
    final String appKey;
    final List<Class<?>> components;

    private ApmOptions(Builder builder) {
        application = builder.application;
        appKey = builder.appKey;
        components = new ArrayList<>(builder.components);
    }

    public static class Builder {
        private Application application;
        private String appKey;
        private final List<Class<?>> components = new ArrayList<>();

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /** The secrets and the debug flag are taken and not kept: this stand-in reports nothing. */
        public Builder setAppSecret(String appSecret) {
            return this;
        }

        public Builder setAppRsaSecret(String appRsaSecret) {
            return this;
        }

        public Builder addComponent(Class<?> component) {
            components.add(component);
            return this;
        }

        public Builder openDebug(boolean debug) {
            return this;
        }

        public ApmOptions build() {
            return new ApmOptions(this);
        }
    }
}
