/*
 * Flushes queued analytics events when called from ActionScript, using the shared DMOAnalytics
 * instance that DMOAnalyticsANEContext returns for the application context; it ignores its
 * arguments and returns null.
 */
package com.zalmevia.analytics.functions;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.welteno.analytics.DMOAnalytics;
import com.zalmevia.analytics.DMOAnalyticsANEContext;

/**
 * ActionScript bindable method to flush the analytics queue.
 */
public class FlushAnalyticsQueue implements FREFunction {

    public static final String KEY = "flushAnalyticsQueue";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Context c = context.getActivity().getApplicationContext();
        DMOAnalytics analytics = DMOAnalyticsANEContext.getAnalyticsInstance(c);
        analytics.flushAnalyticsQueue();
        return null;
    }
}
