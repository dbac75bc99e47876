/*
 * Only one level exists, FATAL. It pairs Log.ASSERT, the highest logcat priority, with the name
 * passed to ActionScript.
 */
package com.zalmevia.analytics.util;

import android.util.Log;

/**
 * The levels the extension reports at, with their logcat priority and the name sent to
 * ActionScript.
 */
public enum LogLevel {
    FATAL(Log.ASSERT, "FATAL");

    private final int priority;
    /**
     * Returned by getName; the enum's own name() is separate and unaffected.
     */
    private final String name;

    LogLevel(int priority, String name) {
        this.priority = priority;
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public String getName() {
        return name;
    }
}
