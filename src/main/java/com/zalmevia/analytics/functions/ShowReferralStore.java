/*
 * Opens the referral store activity from ActionScript, passing four string arguments in order as
 * the app id, user id, boot URL and GCS URL extras of the launch intent.
 */
package com.zalmevia.analytics.functions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.zalmevia.analytics.util.FREUtils;
import com.zalmevia.analytics.util.LogLevel;
import com.mobilenetwork.referralstore.DMNReferralStoreActivity;

/**
 * ActionScript bindable method to show in-app referral store.
 */
public class ShowReferralStore implements FREFunction {

    public static final String KEY = "showReferralStore";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Context c = context.getActivity().getApplicationContext();
        try {
            Log.d("ReferralStore", "Showing referral store.");
            Bundle b = new Bundle();
            // There is no argument count check, so a null or short args array throws inside the
            // try and is reported as a FATAL status event.
            b.putString("app_id", args[0].getAsString());
            b.putString("dmo_user_id", args[1].getAsString());
            b.putString("boot_url", args[2].getAsString());
            b.putString("gcs_url", args[3].getAsString());
            Intent i = new Intent(c, DMNReferralStoreActivity.class);
            // Needed because the activity is started from the application context, which has no
            // task of its own.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtras(b);
            c.startActivity(i);
        } catch(Exception e) {
            Log.d("ReferralStore", "Failed to show store due to: " + e.getMessage());
            FREUtils.logEvent(context, LogLevel.FATAL, "%s method failed because: %s",
                    FREUtils.getClassName(), e.getMessage());
        }
        return null;
    }
}
