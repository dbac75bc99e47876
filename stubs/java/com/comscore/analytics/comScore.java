// Stand-in for the comScore measurement SDK: its served build is an Android library with native
// parts that don't run on the JVM. It measures nothing; it keeps and logs what it is told, so a
// run can show it.
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public class comScore {

	private static final String TAG = "comScore";

	private static Context appContext;
	private static String appName;
	private static boolean secure;
	private static int starts;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static void setAppName(String name) {
		Log.i(TAG, "app name " + name);
		appName = name;
	}

	public static void setSecure(boolean value) {
		Log.i(TAG, "secure " + value);
		secure = value;
	}

	/** The app has started: counted once the app context is known. */
	public static void start() {
		Log.i(TAG, "start of " + appName + " in " + appContext);
		starts++;
	}

	public static String getAppName() {
		return appName;
	}

	public static boolean isSecure() {
		return secure;
	}

	public static int getStartCount() {
		return starts;
	}
}
