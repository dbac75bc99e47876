/*
 * Reads the backend address and login from the manifest meta-data, and assembles the map of app
 * and device facts that analytics calls send. Everything here reads Support.getContext(), so
 * DMOAnalytics must be constructed first.
 */
package com.welteno.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.welteno.mocha.NSUserDefaults;
import com.welteno.mocha.support.Support;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * What the analytics calls tell the backend about this app and device, and the backend's address
 * and credentials from the app's manifest meta-data.
 */
public class DMOAnalyticsSysInfo {

    public static final String DMO_LIB_VERSION = "1.0";
    /**
     * The stored value under this key marks a returning user and is sent as m_token.
     */
    private static final String M_TOKEN_KEY = "DMOAnalyticsMToken";
    /** New for each run of the app. */
    private static final String SESSION_HASH = UUID.randomUUID().toString().replace("-", "");

    /**
     * The meta-data is read again on every getter call; a missing meta-data bundle or an unknown
     * package gives an empty Bundle, so the getters return null instead of throwing.
     */
    private static Bundle metaData() {
        Context context = Support.getContext();
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public static String getBackendURL() {
        return metaData().getString("DMOAnalyticsURL");
    }

    public static String getCellophaneUsername() {
        return metaData().getString("DMOAnalyticsUsername");
    }

    public static String getCellophanePassword() {
        return metaData().getString("DMOAnalyticsPassword");
    }

    /**
     * session_hash, m_token (made on the first run and kept), bundle_id and the app_start fields.
     */
    public static HashMap<String, Object> build() {
        Context context = Support.getContext();
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        // The test comes before the write: the first run reports "1" and stores a token, and every
        // later run finds the token and reports "0".
        boolean isNewUser = !defaults.contains(M_TOKEN_KEY);
        if (isNewUser) {
            defaults.setStringForKey(UUID.randomUUID().toString(), M_TOKEN_KEY);
        }
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version to report
        }

        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("session_hash", SESSION_HASH);
        // The token is read after the possible write, so the first run already reports the token
        // it just made.
        info.put("m_token", defaults.stringForKey(M_TOKEN_KEY));
        info.put("bundle_id", context.getPackageName());
        info.put("model", Build.MODEL);
        info.put("app_locale", Locale.getDefault().toString());
        info.put("tag", "");
        info.put("app_version", appVersion);
        info.put("machine", Build.DEVICE);
        info.put("os_type", "Android");
        info.put("os_version", Build.VERSION.RELEASE);
        // Sent as the strings "1" or "0", not as a boolean.
        info.put("is_new_user", isNewUser ? "1" : "0");
        info.put("DMOLibVersion", DMO_LIB_VERSION);
        return info;
    }
}
