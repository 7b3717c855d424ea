/*
 * Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push), which no registry here serves and which
 * talks to Aliyun's servers; see README.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
