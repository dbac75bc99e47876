/*
 * Helpers for the analytics functions: caller lookup through the current stack, and a logger that
 * writes to logcat under the tag ANE and mirrors each message to ActionScript as a status event.
 */
package com.zalmevia.analytics.util;

import android.util.Log;

import com.adobe.fre.FREContext;

/**
 * Utility class to handle Flash interface.
 */
public class FREUtils {

    public final static String LOGTAG = "ANE";

    public static String getClassName() {
        // Frame 0 is this method, so frame 1 is the caller.
        return new Exception().getStackTrace()[1].getClassName();
    }

    public static String getMethodName() {
        return new Exception().getStackTrace()[1].getMethodName();
    }

    public static void logEvent(FREContext context, LogLevel level, String formatString, Object... data) {
        String message = String.format(formatString, data);
        Log.println(level.getPriority(), LOGTAG, message);
        context.dispatchStatusEventAsync(message, level.getName());
    }
}
