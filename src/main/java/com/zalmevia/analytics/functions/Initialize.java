/*
 * Stores the analytics key and secret from ActionScript into static fields of
 * DMOAnalyticsANEContext; it needs at least two arguments, ignores any beyond that, and reports a
 * bad count or a failed string conversion as a FATAL status event.
 */
package com.zalmevia.analytics.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.zalmevia.analytics.DMOAnalyticsANEContext;
import com.zalmevia.analytics.util.FREUtils;
import com.zalmevia.analytics.util.LogLevel;

/**
 * ActionScript bindable method to store the DMOAnalytics key and secret.
 */
public class Initialize implements FREFunction {

    public static final String KEY = "initialize";
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // A null args array is treated the same as too few arguments.
        if(args != null && args.length >= 2) {
            try {
                DMOAnalyticsANEContext.key = args[0].getAsString();
                DMOAnalyticsANEContext.secret = args[1].getAsString();
            } catch (Exception e) {
                FREUtils.logEvent(context, LogLevel.FATAL, "%s method failed because: %s",
                        FREUtils.getClassName(), e.getMessage());
            }
        } else {
            FREUtils.logEvent(context, LogLevel.FATAL, "Invalid arguments number for method '%s'",
                    FREUtils.getClassName());
        }
        return null;
    }
}
