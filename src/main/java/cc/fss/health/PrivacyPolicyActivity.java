/*
 * Shows the policy layout and wires its two buttons; only the agree path writes to the preferences
 * named by MainApplication.
 */
package cc.fss.health;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The consent screen MainActivity opens while no consent is stored. Agree stores it, starts the Aliyun
 * services and opens MainActivity; disagree stores nothing, so the next launch asks again.
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        findViewById(R.id.btn_agree).setOnClickListener(v -> agree());
        findViewById(R.id.btn_disagree).setOnClickListener(v -> finish());
    }

    private void agree() {
        // The flag is stored before Aliyun starts and MainActivity opens; apply updates the
        // in-memory preferences at once, so the new MainActivity already reads consent even if the
        // disk write is still pending.
        getSharedPreferences(MainApplication.PREFS_NAME, MODE_PRIVATE).edit()
                .putBoolean(MainApplication.KEY_PRIVACY_ACCEPTED, true)
                .apply();
        ((MainApplication) getApplication()).initAliyunAfterPrivacyConsent();
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the policy screen off the back stack, so back from MainActivity does not
        // return here.
        finish();
    }
}
