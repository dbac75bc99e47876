// Stand-in for the referral store of an outside cross-promotion (ad) service, which is not
// rebuilt here: a plain screen that shows the four values it was started with.
package com.mobilenetwork.referralstore;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class DMNReferralStoreActivity extends Activity {

    private static DMNReferralStoreActivity shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Referral store\napp_id: " + extras.getString("app_id")
                + "\ndmo_user_id: " + extras.getString("dmo_user_id")
                + "\nboot_url: " + extras.getString("boot_url")
                + "\ngcs_url: " + extras.getString("gcs_url"));
        setContentView(text);
        shown = this;
    }

    @Override
    protected void onDestroy() {
        if (shown == this) {
            shown = null;
        }
        super.onDestroy();
    }

    /** Closes the store if it is showing. */
    public static void closeStore() {
        if (shown != null) {
            shown.finish();
        }
    }
}
