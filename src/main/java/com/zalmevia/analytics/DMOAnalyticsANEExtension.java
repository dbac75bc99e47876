/*
 * Native extension entry point. createContext ignores the type and returns a new
 * DMOAnalyticsANEContext on each call; initialize and dispose do nothing.
 */
package com.zalmevia.analytics;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Entry point of the analytics extension: every context type gets the analytics functions.
 */
public class DMOAnalyticsANEExtension implements FREExtension {

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        return new DMOAnalyticsANEContext();
    }

    @Override
    public void dispose() {
    }
}
