/*
 * Clears every notification this app has posted, using the notification manager reached through
 * the context's activity. It changes no AlarmManager state, so any delayed-display alarm set by
 * NotificationsNotifyFunction stays scheduled. NotificationsCancelFunction clears those alarms,
 * one id at a time.
 */
package com.elsarix.extension.notifications.functions;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.notifications.NotificationsContext;
import com.elsarix.extension.notifications.NotificationsExtension;

public class NotificationsCancelAllFunction implements FREFunction {
	
	public static String TAG = NotificationsExtension.ID + "::" + NotificationsCancelAllFunction.class.getSimpleName();
	
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		Log.d(TAG, "cancelAll");
		NotificationsContext nc = (NotificationsContext)context;
		
		NotificationManager notificationManager = (NotificationManager)nc.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		
		return null;
	}
}
