/*
 * Registers the analytics native functions with the runtime and supplies the analytics object they
 * use. getFunctions maps each name the runtime can call to a function object. getAnalyticsInstance
 * returns DMOAnalytics.sharedAnalyticsManager(), building a new DMOAnalytics from the static key
 * and secret only when that call throws. dispose releases nothing.
 */
package com.zalmevia.analytics;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.welteno.analytics.DMOAnalytics;
import com.zalmevia.analytics.functions.FlushAnalyticsQueue;
import com.zalmevia.analytics.functions.HideReferralStore;
import com.zalmevia.analytics.functions.Initialize;
import com.zalmevia.analytics.functions.LogAnalyticsEvent;
import com.zalmevia.analytics.functions.LogAnalyticsEventAppBackground;
import com.zalmevia.analytics.functions.LogAnalyticsEventAppEnd;
import com.zalmevia.analytics.functions.LogAnalyticsEventAppForeground;
import com.zalmevia.analytics.functions.LogAnalyticsEventAppStart;
import com.zalmevia.analytics.functions.LogAnalyticsEventWithContext;
import com.zalmevia.analytics.functions.ShowReferralStore;
import com.zalmevia.analytics.functions.StartAutoEventService;

import java.util.HashMap;
import java.util.Map;

public class DMOAnalyticsANEContext extends FREContext {

    public static String secret;
    public static String key;

    /**
     * The fallback reads key and secret at call time, so they must be assigned before the first
     * call that reaches it. If they are still null, nulls are passed to the constructor.
     */
    public static DMOAnalytics getAnalyticsInstance (Context c) {
        DMOAnalytics analytics;
        try {
            analytics = DMOAnalytics.sharedAnalyticsManager();
        } catch (Exception e) {
            analytics = new DMOAnalytics(c, key, secret);
        }

        return analytics;
    }

    @Override
    public void dispose() {
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new map and new function instances are built on each call. Only names placed here can
        // be called from the runtime side.
        Map<String,FREFunction> functionMap = new HashMap<String, FREFunction>();

        functionMap.put("initialize", new Initialize());
        functionMap.put("logAnalyticsEvent", new LogAnalyticsEvent());
        functionMap.put("logAnalyticsEventWithContext", new LogAnalyticsEventWithContext());
        functionMap.put("flushAnalyticsQueue", new FlushAnalyticsQueue());
        functionMap.put("showReferralStore", new ShowReferralStore());
        functionMap.put("hideReferralStore", new HideReferralStore());
        functionMap.put("logAnalyticsEventAppStart", new LogAnalyticsEventAppStart());
        functionMap.put("logAnalyticsEventAppEnd", new LogAnalyticsEventAppEnd());
        functionMap.put("logAnalyticsEventAppForeground", new LogAnalyticsEventAppForeground());
        functionMap.put("logAnalyticsEventAppBackground", new LogAnalyticsEventAppBackground());
        functionMap.put("startAutoEventService", new StartAutoEventService());

        return functionMap;
    }
}
