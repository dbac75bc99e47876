/*
 * Sends the app end event through the DMOAnalytics instance that DMOAnalyticsANEContext returns
 * for the application context.
 */
package com.zalmevia.analytics.functions;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.welteno.analytics.DMOAnalytics;
import com.zalmevia.analytics.DMOAnalyticsANEContext;
import com.zalmevia.analytics.util.FREUtils;
import com.zalmevia.analytics.util.LogLevel;

/**
 * ActionScript bindable method to log the app end event.
 */
public class LogAnalyticsEventAppEnd implements FREFunction {

    public static final String KEY = "logAnalyticsEventAppEnd";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            // The lookup takes the application context, which lives as long as the process, and
            // not the activity.
            Context c = context.getActivity().getApplicationContext();
            DMOAnalytics analytics = DMOAnalyticsANEContext.getAnalyticsInstance(c);
            analytics.logAnalyticsEventAppEnd();
        } catch (Exception e) {
            // Exceptions from the lookup or the logging go to FREUtils.logEvent at FATAL, and the
            // function still returns null.
            FREUtils.logEvent(context, LogLevel.FATAL, "%s method failed because: %s",
                    FREUtils.getClassName(), e.getMessage());
        }
        return null;
    }
}
