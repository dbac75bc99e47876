/*
 * Logs an analytics event with extra string key/value pairs: argument one is the event name, and
 * arguments two and three are parallel arrays of keys and values that are paired by index into a
 * JSONObject before being passed on.
 */
package com.zalmevia.analytics.functions;

import android.content.Context;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.welteno.analytics.DMOAnalytics;
import com.zalmevia.analytics.DMOAnalyticsANEContext;
import com.zalmevia.analytics.util.FREUtils;
import com.zalmevia.analytics.util.LogLevel;

import org.json.JSONObject;

/**
 * ActionScript bindable method to log app analytics events with context.
 */
public class LogAnalyticsEventWithContext implements FREFunction {

    public static final String KEY = "logAnalyticsEventWithContext";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Context c = context.getActivity().getApplicationContext();
        DMOAnalytics analytics = DMOAnalyticsANEContext.getAnalyticsInstance(c);
        if (args != null && args.length >= 3) {
            try {
                JSONObject map = new JSONObject();
                String eventName = args[0].getAsString();
                FREArray keys = (FREArray) args[1];
                FREArray values = (FREArray) args[2];
                // Keys drive the loop, so extra values are ignored; e.g. keys ["level","score"]
                // with values ["3","120"] give {"level":"3","score":"120"}.
                int length = (int) keys.getLength();

                for (int j = 0; j < length; j++) {
                    String key = keys.getObjectAt(j).getAsString();
                    String value = values.getObjectAt(j).getAsString();
                    // A repeated key replaces the earlier value, so only the last pair with that
                    // key is sent.
                    map.put(key,value);
                }
                analytics.logAnalyticsEventWithContext(eventName, map);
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
