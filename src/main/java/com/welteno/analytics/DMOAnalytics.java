/*
 * The constructor puts the application context into Support, builds one DMOBackendConnection from
 * the manifest URL plus a key and secret, and becomes the instance that sharedAnalyticsManager
 * returns. Each log method turns an event into a DMOBackendResponse through connection.analytics()
 * and adds it to a locked queue. flushAnalyticsQueue swaps the queue out and, on a new thread,
 * replays the in-memory backlog requests, then hands every response that is not ok() to
 * BacklogManager. startAutoEventService ties the foreground and background events to activity
 * resume and pause, and schedules a repeating flush.
 */
package com.welteno.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.welteno.mocha.NSObject;
import com.welteno.mocha.NSTimer;
import com.welteno.mocha.NSURL;
import com.welteno.mocha.support.BacklogManager;
import com.welteno.mocha.support.BacklogRequest;
import com.welteno.mocha.support.Selector;
import com.welteno.mocha.support.SelectorTarget;
import com.welteno.mocha.support.Support;
import com.welteno.network.DMOBackendConnection;
import com.welteno.network.DMOBackendResponse;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The analytics manager: it queues events as signed backend calls and sends them when flushed.
 * Events the backend does not accept go to the backlog files and are sent again first on the next
 * flush.
 */
public class DMOAnalytics extends NSObject {

    /** Seconds between the flushes of the auto event service. */
    public static final double AUTO_FLUSH_INTERVAL = 60.0;
    /**
     * DMOAnalyticsSysInfo.build puts every one of these keys; a name added here without a matching
     * put would be sent as null.
     */
    private static final String[] APP_START_FIELDS = {
            "model", "app_locale", "tag", "app_version", "machine", "os_type", "os_version", "is_new_user", "DMOLibVersion" };

    /**
     * The most recently built manager; building another one replaces it.
     */
    private static DMOAnalytics sharedManager;
    /**
     * Built lazily by getSysInfo and then kept for the life of the process.
     */
    private static HashMap<String, Object> sysInfo;

    private final DMOBackendConnection connection;
    /**
     * Holds DMOBackendResponse objects, which send casts back; it is guarded by locking on the
     * list itself.
     */
    private final ArrayList<Object> queue = new ArrayList<Object>();
    /**
     * Set once the auto event service starts; startAutoEventService uses it to avoid starting
     * twice.
     */
    private NSTimer flushTimer;

    /**
     * Throws until a manager has been made.
     */
    public static DMOAnalytics sharedAnalyticsManager() {
        if (sharedManager == null) {
            throw new IllegalStateException("DMOAnalytics not initialized.");
        }
        return sharedManager;
    }

    /**
     * Becomes the shared manager, talking to the backend that the app's manifest names.
     */
    public DMOAnalytics(Context context, String key, String secret) {
        // This must come first: getBackendURL just below, and NSUserDefaults later, read the
        // context from Support.
        Support.setContext(context.getApplicationContext());
        connection = new DMOBackendConnection().initWithURLKeyAndSecret(
                NSURL.URLWithString(DMOAnalyticsSysInfo.getBackendURL()), key, secret);
        sharedManager = this;
    }

    public static synchronized HashMap<String, Object> getSysInfo() {
        if (sysInfo == null) {
            // build runs only once. On a first run it stores the m_token, so a second build in the
            // same run would report is_new_user as "0".
            sysInfo = DMOAnalyticsSysInfo.build();
        }
        return sysInfo;
    }

    private void queue(DMOBackendResponse event) {
        synchronized (queue) {
            queue.add(event);
        }
    }

    public void logAnalyticsEvent(String name) {
        queue(connection.analytics().callAnalyticsRemoteMethodWithContext(name, null));
    }

    public void logAnalyticsEventWithContext(String name, JSONObject context) {
        // The context object must not be null, since toString is called on it.
        queue(connection.analytics().callAnalyticsRemoteMethodWithContext(name, context.toString()));
    }

    public void logAnalyticsEventAppStart() {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        for (String field : APP_START_FIELDS) {
            // getSysInfo returns the cached map, so each lookup here is cheap.
            fields.put(field, getSysInfo().get(field));
        }
        queue(connection.analytics().callInitialAnalyticsRemoteMethodWithParameters("app_start", fields));
    }

    public void logAnalyticsEventAppEnd() {
        logAnalyticsEvent("app_end");
    }

    public void logAnalyticsEventAppForeground() {
        logAnalyticsEvent("app_foreground");
    }

    public void logAnalyticsEventAppBackground() {
        logAnalyticsEvent("app_background");
    }

    /**
     * Sends the backlog, then what is queued, on a thread of its own; what the backend does not
     * accept is written to the backlog.
     */
    @SelectorTarget
    public void flushAnalyticsQueue() {
        final ArrayList<Object> events;
        synchronized (queue) {
            // The queue is copied and cleared under the lock, so events logged while sending is
            // under way wait for the next flush.
            events = new ArrayList<Object>(queue);
            queue.clear();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // send is synchronized on the manager, so two overlapping flushes send one after
                // the other.
                send(events);
            }
        }).start();
    }

    private synchronized void send(List<Object> events) {
        ArrayList<Object> failed = new ArrayList<Object>();
        ArrayList<BacklogRequest> backlog = new ArrayList<BacklogRequest>();
        // Drains in rounds until getInMemBacklogRequests hands back an empty list.
        for (List<BacklogRequest> one = BacklogManager.getInMemBacklogRequests(); !one.isEmpty(); one = BacklogManager.getInMemBacklogRequests()) {
            backlog.addAll(one);
        }
        for (BacklogRequest request : backlog) {
            // Backlog requests are called again by method name, tracking info and data, and a new
            // response that is not ok() is kept for the backlog.
            DMOBackendResponse response = connection.analytics().callAnalyticsRemoteMethod(
                    request.getMethodName(), request.getTrackingInfo(), request.getData());
            if (!response.ok()) {
                failed.add(response);
            }
        }
        for (Object event : events) {
            // Queued events are judged by the ok() of the response they already hold.
            if (!((DMOBackendResponse) event).ok()) {
                failed.add(event);
            }
        }
        // Example: 3 backlog requests and 5 queued events, of which 2 are not ok, logs "Sent 8
        // event(s), kept 2 in the backlog".
        Log.d(getLogPrefix(), "Sent " + (backlog.size() + events.size()) + " event(s), kept " + failed.size() + " in the backlog");
        // Called even when nothing failed, with an empty list.
        BacklogManager.splitNPersistQs(failed);
    }

    /**
     * From now on the app's activities log app_foreground as they resume and app_background as
     * they pause, and the queue is flushed every AUTO_FLUSH_INTERVAL seconds.
     */
    public void startAutoEventService() {
        // A second call returns here, so the lifecycle callbacks are never registered twice.
        if (flushTimer != null) {
            return;
        }
        ((Application) Support.getContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // This fires for each activity, so moving from one activity to another logs
            // app_background and then app_foreground.
            public void onActivityResumed(Activity activity) {
                logAnalyticsEventAppForeground();
            }

            public void onActivityPaused(Activity activity) {
                logAnalyticsEventAppBackground();
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        // The Selector names flushAnalyticsQueue as a string, so renaming that method silently
        // stops the repeating flush.
        flushTimer = NSTimer.scheduledTimerWithTimeIntervalTargetSelectorUserInfoAndRepeats(
                AUTO_FLUSH_INTERVAL, this, new Selector("flushAnalyticsQueue"), null, true);
    }
}
