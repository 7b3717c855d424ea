/*
 * Checks that the WeChat payment entry activity handles a payment reply delivered the way the
 * WeChat SDK really delivers it: it logs the reply's code and text under the WXEntryActivity tag
 * and then finishes. An intent that does not come from WeChat makes it finish without logging
 * anything. weChatReply registers a fake WeChat package and sends the reply through the SDK's own
 * MMessageActV2 channel. It then picks up the activity intent that Robolectric recorded, and
 * TestApp.startActivity runs that intent.
 */
package cc.fss.health.wxapi;

import static cc.fss.health.TestApp.logged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import cc.fss.health.TestApp;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    /** The intent WeChat sends with a payment response, made by the SDK's own message channel. */
    private static Intent weChatReply(int errCode) throws Exception {
        // createPackageContext needs a package the package manager knows, so the WeChat package is
        // installed in the shadow package manager first.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(TestApp.app().getPackageManager()).installPackage(weChat);
        Context weChatContext = TestApp.app().createPackageContext("com.tencent.mm", 0);

        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = "用户取消";
        Bundle bundle = new Bundle();
        // The response is written into the bundle first, and the SDK token is added after it.
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = TestApp.app().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
        args.bundle = bundle;
        // Robolectric records an activity start instead of running it, so the intent that send
        // started is read back with getNextStartedActivity.
        assertTrue(MMessageActV2.send(weChatContext, args));
        return shadowOf(TestApp.app()).getNextStartedActivity();
    }

    @Test
    public void weChatsReplyReachesOnRespAndClosesTheActivity() throws Exception {
        Activity activity = TestApp.startActivity(weChatReply(-2)).get();
        // The log line must carry both the errCode and the errStr that weChatReply set.
        assertTrue(logged("WXEntryActivity", "errCode=-2, errStr=用户取消"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIntentNotFromWeChatJustCloses() throws Exception {
        Intent other = new Intent(TestApp.app(), WXPayEntryActivity.class);
        Activity activity = TestApp.startActivity(other).get();
        assertTrue(activity.isFinishing());
        // A bare intent carries no SDK extras, so no response reaches the activity and nothing
        // containing errCode is logged.
        assertFalse(logged("WXEntryActivity", "errCode"));
    }
}
