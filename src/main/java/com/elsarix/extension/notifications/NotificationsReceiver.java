package com.elsarix.extension.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elsarix.extension.notifications.events.NotificationsEvents;
import com.elsarix.extension.notifications.util.NotificationsHelper;

import java.util.Locale;

public class NotificationsReceiver extends BroadcastReceiver
{
	
	private static String		TAG			= NotificationsExtension.ID + "::" +  NotificationsReceiver.class.getSimpleName();

	

	/**
	 * Action constant
	 * When the notification is selected (clicked) this will be the action broadcast by Android 
	 * that we intercept and handle 
	 */
	public static String		NOTIFICATION_ACTION			= "com.elsarix.extension.notifications.NOTIFICATION";
	
	/**
	 * Action constant
	 * The delay notification will be dispatched via this action   
	 */
	public static String		NOTIFICATION_DELAY_ACTION	= "com.elsarix.extension.notifications.DELAYED_NOTIFICATION";

	/**
	 * Delay before calling AIR application with notification data
	 */
	public static int           STARTUP_DELAY               = 5000;

	/** Flag used to indicate whether the application has been started from a notification */
	public static String        STARTUP_FLAG                = NotificationsExtension.ID + "::startup";
	public static Boolean       STARTUP_FLAG_VALUE          = Boolean.valueOf(true);
	
	
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.i(TAG, "onReceive");
		handleIntent( context, intent );
	}
	
	
	
	/**
	 * Update the action constants from NotificationsHelper.
	 * The constants should be setup before handling the notification.
	 * @param context
	 */
	public static void checkActions( Context context )
	{
		NOTIFICATION_ACTION 		= NotificationsHelper.getNotificationAction( context, NotificationsHelper.NOTIFICATION_TYPE );
		NOTIFICATION_DELAY_ACTION 	= NotificationsHelper.getNotificationAction( context, NotificationsHelper.NOTIFICATION_DELAY_TYPE );
	}
	
	
	/**
	 *	 Handle the action of this intent.
	 *  
	 *   Notification:   
	 *   Launches the app with the notification id + data and passes this data
	 *   directly to the Notifications context.
	 *   
	 *   Delayed notification:
	 *   Displays the notification carried by the intent.
	 */
	public static void handleIntent( Context context, Intent intent )
	{
		// The static action strings are reloaded on every intent, since this may run before any
		// context has called checkActions.
		checkActions( context );
		
		Log.d(TAG, String.format(Locale.UK, "handleIntent( %s )", intent.getAction() ));
		
		
		// Notification has been selected
		if (NOTIFICATION_ACTION.equals( intent.getAction() ))
		{
			Log.i(TAG, "Notification selected");
			
			// Get the data from the intent extras
			int 	id 				= intent.getIntExtra(		"id", 			0 );
			String 	data 			= intent.getStringExtra(	"data" 				);
			int 	repeatInterval 	= intent.getIntExtra(		"repeatInterval",	0 );
		
			
			Log.i(TAG, String.format(Locale.US, "Notification selected [%d] (%s) repeat=%d", id, data, repeatInterval ));
			

			// Launch the AIR application
			PackageManager pm = context.getPackageManager();
			// Intent for the app's launcher activity. The extras let the relaunched app see this
			// selection.
			Intent runningIntent = pm.getLaunchIntentForPackage( context.getPackageName() );
			
			// add the notification data
			runningIntent.putExtra( "data", data );
			runningIntent.putExtra( "id", id );
			runningIntent.putExtra( "repeatInterval", repeatInterval );
			// Marks the launch so the ACTION_MAIN branch below treats it as a notification
			// startup.
			runningIntent.putExtra( STARTUP_FLAG, STARTUP_FLAG_VALUE );
			// Brings an already running activity to the front instead of stacking a new one.
			runningIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			
			context.startActivity( runningIntent );
			
			if (NotificationsExtension.context != null)
			{
				// The payload is the id as eight uppercase hex digits followed by data, e.g. id 26
				// and "ab" give "0000001Aab". A negative id prints its two's-complement form, and
				// a null data appends "null".
				NotificationsExtension.context.dispatchStatusEventAsync(
						NotificationsEvents.NOTIFICATION_SELECTED, 
						String.format(Locale.US, "%08X", id) + data);
			}
		}
		

		// We have a delayed notification to display
		if (NOTIFICATION_DELAY_ACTION.equals( intent.getAction() ))
		{
			Log.i(TAG, "Delayed notification");
			
			try
			{
				Notification notify	 		= (Notification)	intent.getParcelableExtra(	"notification"	);
				int 		id 				= intent.getIntExtra(							"id",	 		0 );
				String 		data 			= intent.getStringExtra(						"data" 				);
				int 		repeatInterval 	= intent.getIntExtra(							"repeatInterval",	0 );
				
				Log.i(TAG, String.format(Locale.US, "Delayed notification [%d] %s : (%s) repeat=%d", id, notify.tickerText, data, repeatInterval ));
				
				NotificationManager 	notificationManager 	= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Posting with the same id replaces a notification already shown under it.
				notificationManager.notify( id, notify ); 
				
				if (NotificationsExtension.context != null)
				{
					NotificationsExtension.context.dispatchStatusEventAsync(
							NotificationsEvents.NOTIFICATION_DISPLAYED, 
							String.format(Locale.US, "%08X", id) + data);
				}
			}
			catch ( Throwable e ) 
			{
				Log.d( TAG, "ERROR::No notification?!" );
			}
		}
		
		if ( Intent.ACTION_MAIN.equals( intent.getAction() ) )
		{
			// Only handle launches started from a notification
			final Boolean startupFlag 			= intent.getBooleanExtra(STARTUP_FLAG, false);
			// Launches without the flag, such as from the home screen, are ignored.
			if (startupFlag == true)
			{
			
				// Get the data from the intent extras
				final int 	id 				= intent.getIntExtra(	"id", 			0 );
				final String 	data 			= intent.getStringExtra(	"data" 				);
				final int 	repeatInterval 	= intent.getIntExtra(	"repeatInterval",	0 );
			
							
				Log.i(TAG, String.format(Locale.US, "Notification startup [%d] (%s) repeat=%d", id, data, repeatInterval ));			
				
				if (NotificationsExtension.context != null)
				{
					// Same event and payload format as a click while running, so listeners need
					// only one handler.
					NotificationsExtension.context.dispatchStatusEventAsync(
							NotificationsEvents.NOTIFICATION_SELECTED, 
							String.format(Locale.US, "%08X", id) + data);
				}
			}
		}
	}
	
}
