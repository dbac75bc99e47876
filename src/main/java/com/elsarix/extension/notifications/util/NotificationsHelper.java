/*
 * Builds broadcast action strings by appending a type name to the context's package name. For
 * example, package a.b with NOTIFICATION_TYPE gives a.b.NOTIFICATION.
 */
package com.elsarix.extension.notifications.util;

import android.content.Context;

import com.elsarix.extension.notifications.NotificationsExtension;

public class NotificationsHelper {
	
	public static String TAG = NotificationsExtension.ID + "::" + NotificationsHelper.class.getSimpleName();
	
	public static String NOTIFICATION_TYPE = "NOTIFICATION";
	public static String NOTIFICATION_DELAY_TYPE = "DELAYED_NOTIFICATION";

	public static String getNotificationAction(Context context, String type) {
		String packageName = context.getPackageName();
		String action = packageName + "." + type;
		return action;
	}
}
