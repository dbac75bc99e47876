/*
 * Closes the referral store through the static DMNReferralStoreActivity.closeStore and logs the
 * attempt to logcat.
 */
package com.zalmevia.analytics.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.mobilenetwork.referralstore.DMNReferralStoreActivity;
import com.zalmevia.analytics.util.FREUtils;
import com.zalmevia.analytics.util.LogLevel;

/**
 * ActionScript bindable method to close the in-app referral store.
 */
public class HideReferralStore implements FREFunction {

    public static final String KEY = "hideReferralStore";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            Log.d("ReferralStore", "Hiding referral store.");
            DMNReferralStoreActivity.closeStore();
        } catch(Exception e) {
            // A failure is written to logcat and also reported through FREUtils at FATAL, so
            // nothing is thrown back into the ActionScript runtime.
            Log.d("ReferralStore", "Failed to hide store due to: " + e.getMessage());
            FREUtils.logEvent(context, LogLevel.FATAL, "%s method failed because: %s",
                    FREUtils.getClassName(), e.getMessage());
        }
        // No value goes back to ActionScript, whether or not the close worked.
        return null;
    }
}
