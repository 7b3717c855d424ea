/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor); see README. The host's part: a WebView as
 * the content view, the Bridge with the app's plugins, and the local app loaded.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * This stub extends Activity, unlike Capacitor's BridgeActivity, which extends AppCompatActivity.
 */
public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView);
        webView.loadUrl(Bridge.LOCAL_ORIGIN + "/");
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
