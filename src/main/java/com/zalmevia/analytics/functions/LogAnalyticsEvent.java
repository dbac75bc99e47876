/*
 * Logs a named analytics event through the shared DMOAnalytics instance, taking the event name
 * from the first ActionScript argument.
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
 * ActionScript bindable method to log app analytics events.
 */
public class LogAnalyticsEvent implements FREFunction {

    public static final String KEY = "logAnalyticsEvent";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Context c = context.getActivity().getApplicationContext();
        // The instance is fetched before the argument check, so it is looked up even when the call
        // then fails for too few arguments.
        DMOAnalytics analytics = DMOAnalyticsANEContext.getAnalyticsInstance(c);
        if(args != null && args.length >= 1) {
            try {
                String eventName = args[0].getAsString();
                analytics.logAnalyticsEvent(eventName);
            } catch (Exception e) {
                // FREUtils.getClassName reports this class's fully qualified name here, and the
                // message is also dispatched to ActionScript with the FATAL level name.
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
