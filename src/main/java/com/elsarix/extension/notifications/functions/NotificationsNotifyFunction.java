/*
 * Posts a notification described by an ActionScript object, either at once or later through an
 * alarm. It registers the context's receiver, reads the id and the object's properties, resolves
 * the icon, and builds a selection PendingIntent carrying when, data, id and repeatInterval. With
 * a positive delay it parcels the finished Notification into a second broadcast set on
 * AlarmManager. Otherwise it posts the notification now and dispatches NOTIFICATION_DISPLAYED. Any
 * exception is printed, and the call returns null.
 */
package com.elsarix.extension.notifications.functions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.notifications.NotificationsContext;
import com.elsarix.extension.notifications.NotificationsExtension;
import com.elsarix.extension.notifications.NotificationsReceiver;
import com.elsarix.extension.notifications.events.NotificationsEvents;
import com.elsarix.extension.notifications.util.Assets;
import com.elsarix.extension.notifications.util.Resources;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationsNotifyFunction implements FREFunction {
	
	public static String TAG = NotificationsExtension.ID + "::" + NotificationsNotifyFunction.class.getSimpleName();
	NotificationsReceiver notificationsReceiver = null;	
	
	@SuppressWarnings("deprecation")
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		
		NotificationsContext nc = (NotificationsContext)context;
		
		// Register the receiver to receive notification data
		nc.registerReceiver();
		
		Activity activity = nc.getActivity();
		Context appContext = activity.getApplicationContext();
		int resId;
		Boolean repeat = false;
		Boolean repeatPeriod = false;
		Log.i(TAG, "notify");
		
		try {
			FREObject fro = passedArgs[0];
			// The id serves both as notification id and as PendingIntent request code, so posting
			// again with the same id replaces the earlier notification and its intents.
			int id = fro.getAsInt();
			
			FREObject asNotification = passedArgs[1];
			String tickerText = asNotification.getProperty("tickerText").getAsString();
			String title = asNotification.getProperty("title").getAsString();
			String body = asNotification.getProperty("body").getAsString();
			String iconType = asNotification.getProperty("iconType").getAsString();
			int count = asNotification.getProperty("count").getAsInt();
			Boolean vibrate = asNotification.getProperty("vibrate").getAsBool();
			Boolean playSound = asNotification.getProperty("playSound").getAsBool();
			String soundName = asNotification.getProperty("soundName").getAsString();
			int flags = asNotification.getProperty("flags").getAsInt();
			int delay = asNotification.getProperty("delay").getAsInt();
			String data = asNotification.getProperty("data").getAsString();
			int repeatInterval = asNotification.getProperty("repeatInterval").getAsInt();
			
			// The delay is in seconds, and 1000L makes the product a long. For example, a delay of
			// 30 gives now plus 30000 ms, and a delay of 3000000 seconds does not overflow int.
			long when = System.currentTimeMillis() + (delay*1000L);
			
			try {
				// When the runtime lookup throws, the catch retries by drawable name. Old names
				// such as mail become notification_mail, and a -1 result falls back to the
				// drawable named icon.
				resId = context.getResourceId(iconType);
			}
			catch (Exception e) {
				// Map the old icon type names to their drawable names
				if (	(iconType.equals("calendar")) ||
						(iconType.equals("document")) ||
						(iconType.equals("error")) ||
						(iconType.equals("flag")) ||
						(iconType.equals("mail")) ||
						(iconType.equals("preferences")) ||
						(iconType.equals("star")) ) {
					iconType = "notification_" + iconType;
				}
				
				resId = Resources.getResourseIdByName(activity.getPackageName(), "drawable", iconType);
				if( resId == -1 )
					resId = Resources.getResourseIdByName(activity.getPackageName(), "drawable", "icon");
			}
				
			
			// Intent broadcast when the notification is selected
			Intent updateIntent = new Intent(NotificationsReceiver.NOTIFICATION_ACTION);
			updateIntent.putExtra("when", when);
			updateIntent.putExtra("data", data);
			updateIntent.putExtra("id", id);
			updateIntent.putExtra("repeatInterval", repeatInterval);
			updateIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this id and action but swaps
			// in the new extras, so a broadcast carries the latest when and data.
			PendingIntent pi = PendingIntent.getBroadcast(appContext, id, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notification = new Notification(resId, tickerText, when);
			notification.setLatestEventInfo(appContext, title, body, pi);
			notification.number = count;
			
			if (vibrate) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			if (playSound) {
				// An empty soundName selects the default sound. A named asset that
				// Assets.getAssetFile cannot return leaves no sound set by this code.
				if( soundName.length() > 0 ) {
					File soundFile = Assets.getAssetFile(context.getActivity(), soundName);
					if( soundFile != null )
						notification.sound = Uri.fromFile( soundFile );
				}
				else
					notification.defaults |= Notification.DEFAULT_SOUND;
			}
			// Caller flags are OR'd in, so they add to the flags the Notification already has and
			// never clear them.
			notification.flags |= flags;
			
			
			// A zero or negative delay posts immediately, though a negative delay makes when a
			// past time.
			if (delay > 0) 
			{
				// Start a delayed alert using an alarm manager
				Calendar time = Calendar.getInstance(TimeZone.getDefault());
				time.add(Calendar.SECOND, delay);
				Log.d(TAG, "Scheduled time: "+time.getTime().toLocaleString());
				
				// Intent broadcast by the alarm to display the notification
				Intent updateDelayIntent = new Intent(NotificationsReceiver.NOTIFICATION_DELAY_ACTION);
				updateDelayIntent.putExtra("id", id);
				updateDelayIntent.putExtra("data", data);
				// The built Notification travels as a parcelable extra, so the alarm broadcast
				// carries everything needed to post it later.
				updateDelayIntent.putExtra("notification", notification);				
				// This uses the same request code as the selection intent but a different action,
				// so the two are separate PendingIntents. NotificationsCancelFunction rebuilds
				// this one to clear the alarm.
				PendingIntent delayPendingIntent = PendingIntent.getBroadcast(appContext, id, updateDelayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), delayPendingIntent);				
			}
			else
			{	
				// Set up the notification by calling the notification manager
				NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(id, notification);
				// The payload is the id as eight uppercase hex digits followed by data. For
				// example, id 26 with data abc gives 0000001Aabc.
				NotificationsExtension.context.dispatchStatusEventAsync(NotificationsEvents.NOTIFICATION_DISPLAYED, String.format(Locale.US, "%08X", id)+data);
			}
			
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	
		
		return null;
	}
}
