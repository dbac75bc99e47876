/*
 * Removes one notification by id. It first clears the displayed notification, then cancels any
 * delayed-display alarm scheduled under the same id. The alarm is found by rebuilding a broadcast
 * PendingIntent with the delay action and the id as request code. This matches the one
 * NotificationsNotifyFunction schedules because PendingIntent matching ignores extras and flags.
 * Errors reading the argument or from the services are printed, and the call returns null.
 */
package com.elsarix.extension.notifications.functions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.notifications.NotificationsContext;
import com.elsarix.extension.notifications.NotificationsExtension;
import com.elsarix.extension.notifications.NotificationsReceiver;

public class NotificationsCancelFunction implements FREFunction {
	
	public static String TAG = NotificationsExtension.ID + "::" + NotificationsCancelFunction.class.getSimpleName();
	
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		
		NotificationsContext nc = (NotificationsContext)context;
		Activity activity = nc.getActivity();
		
		try {
			// Only the first argument, the notification id, is read. An empty array throws
			// ArrayIndexOutOfBoundsException, which none of the catches below handle.
			FREObject fro = passedArgs[0];
			int id = fro.getAsInt();			
			
			NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(id);
			
			Context appContext = activity.getApplicationContext();
			
			// Check for a delay intent, under this package's action even when notify hasn't run
			NotificationsReceiver.checkActions( appContext );
			Intent updateDelayIntent = new Intent(NotificationsReceiver.NOTIFICATION_DELAY_ACTION);
			updateDelayIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// With FLAG_UPDATE_CURRENT, getBroadcast returns the existing matching PendingIntent
			// or creates one if none exists. Cancelling it in AlarmManager and then itself covers
			// both cases.
			PendingIntent pid = PendingIntent.getBroadcast(appContext, id, updateDelayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (pid != null) 
			{
				Log.d(TAG, "Cancelling intent");
				AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
				am.cancel(pid);
				pid.cancel();
			} 
			
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (FRETypeMismatchException e) 
		{
			e.printStackTrace();
		} 
		catch (FREInvalidObjectException e) 
		{
			e.printStackTrace();
		} 
		catch (FREWrongThreadException e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
