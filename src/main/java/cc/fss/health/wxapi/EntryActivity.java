/*
 * Builds the WeChat API object in onCreate and passes every intent, the first one and any later
 * one, to handleIntent with this activity as the handler. Every path ends in finish: when the SDK
 * rejects the intent, when it delivers a request, and when it delivers a response.
 */
package cc.fss.health.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts WXEntryActivity and WXPayEntryActivity with its response. The response is handed to
 * the SDK, logged, and the activity closes; nothing in the app takes the result further.
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    // 微信开放平台 AppID
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        handleWeChatIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent when an existing instance is reused.
        setIntent(intent);
        handleWeChatIntent(intent);
    }

    private void handleWeChatIntent(Intent intent) {
        // handleIntent answers false for an intent that did not come from WeChat.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat get no handling; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only the response type, error code and error text are logged.
        Log.d(TAG, "微信回调: type=" + resp.getType() + ", errCode=" + resp.errCode + ", errStr=" + resp.errStr);
        finish();
    }
}
