/*
 * Exposes the extension's native functions to the AIR runtime by name. If no manifest-declared
 * receiver resolves the notification action, it registers a NotificationsReceiver at runtime for
 * both the selection and delayed-display actions. That receiver sits in a static field, so while
 * it is non-null a later registerReceiver call makes no new registration, and dispose unregisters
 * it and clears the field.
 */
package com.elsarix.extension.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.extension.notifications.functions.NotificationsCancelAllFunction;
import com.elsarix.extension.notifications.functions.NotificationsCancelFunction;
import com.elsarix.extension.notifications.functions.NotificationsCheckStartupDataFunction;
import com.elsarix.extension.notifications.functions.NotificationsImplementationFunction;
import com.elsarix.extension.notifications.functions.NotificationsIsSupportedFunction;
import com.elsarix.extension.notifications.functions.NotificationsNotifyFunction;
import com.elsarix.extension.notifications.functions.NotificationsSetBadgeNumberFunction;
import com.elsarix.extension.notifications.functions.NotificationsVersionFunction;
import com.elsarix.extension.notifications.functions.VDKFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsContext extends FREContext
{
	// Constants
	//
	public static String	TAG					= NotificationsExtension.ID + "::" +  NotificationsContext.class.getSimpleName();
	public static String	VERSION				= "1.11";
	public static String	IMPLEMENTATION		= "Android";

	
	
	/**	
	 * The receiver registered at runtime when no manifest receiver is found, otherwise null
	 */
	public static NotificationsReceiver				notificationsReceiver			= null;
	
	
	
	// FREContext interface
	//
	
	@Override
	public void dispose()
	{
		// The field is only non-null after registerReceiver created a receiver, so a context that
		// found a manifest receiver has nothing to unregister. Clearing it afterwards stops a
		// second dispose from unregistering twice, which Android rejects with an
		// IllegalArgumentException.
		if (notificationsReceiver != null)
		{
			// Unregisters from the application context, the same Context that registerReceiver
			// registered on.
			getActivity().getApplicationContext().unregisterReceiver( notificationsReceiver );
			notificationsReceiver = null;
		}
	}
	
	
	/**
	 * Functions
	 */
	@Override
	public Map<String, FREFunction> getFunctions() 
	{
		// Builds a fresh map on each call; the keys are the names the ActionScript side calls.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		  
		functionMap.put( "isSupported", 			new NotificationsIsSupportedFunction() );
		functionMap.put( "version", 				new NotificationsVersionFunction() );
		functionMap.put( "implementation", 			new NotificationsImplementationFunction() );

		functionMap.put( "vV2", 					new VDKFunction() );

		functionMap.put( "notify", 					new NotificationsNotifyFunction() );
		functionMap.put( "cancel", 					new NotificationsCancelFunction() );
		functionMap.put( "cancelAll", 				new NotificationsCancelAllFunction() );
		functionMap.put( "setBadgeNumber", 			new NotificationsSetBadgeNumberFunction() );
		functionMap.put( "checkStartupData",	 	new NotificationsCheckStartupDataFunction() );
		
		return functionMap;
	}
	
	
	//
	// If no receiver is declared in the manifest, a BroadcastReceiver is registered here manually
	// and unregistered when the context is disposed
	public boolean registerReceiver()
	{
		// Must come first: it overwrites the static action strings from NotificationsHelper, and
		// both the query in canReceiveNotifications and the filter below read them.
		NotificationsReceiver.checkActions( getActivity() );
		if (!canReceiveNotifications())
		{
			Log.i(TAG, "Manifest Notifications Receiver Not Found!!");
			
			// The static field makes this guard span contexts, so repeated calls never stack a
			// second runtime receiver.
			if (notificationsReceiver == null)
			{
				notificationsReceiver = new NotificationsReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction( NotificationsReceiver.NOTIFICATION_ACTION );
				intentFilter.addAction( NotificationsReceiver.NOTIFICATION_DELAY_ACTION );
			
				// The export flag arrived with Android 13. Not exported limits delivery to
				// broadcasts from this app; before 13, a signature permission that the app's
				// manifest declares and uses does the same.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					getActivity().getApplicationContext().registerReceiver( notificationsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED );
				}
				else
				{
					getActivity().getApplicationContext().registerReceiver( notificationsReceiver, intentFilter, getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null );
				}
			}
		}
		else
		{
			Log.i(TAG, "Found manifest receiver");
		}
		// Returns true on each path, whether a manifest receiver was found or one was registered
		// here.
		return true;
	}
	
	
	//
	// Checks whether any broadcast receiver handles the notification action
	//
	private boolean canReceiveNotifications()
	{	
		Context context = getActivity().getApplicationContext();
		Intent intent = new Intent();
		intent.setAction( NotificationsReceiver.NOTIFICATION_ACTION );
		// The query only returns receivers declared in a manifest, so runtime registrations made
		// here never count. An empty list yields false, which sends registerReceiver down the
		// runtime-registration path.
		List<ResolveInfo> r = context.getPackageManager().queryBroadcastReceivers( intent, 0 );
		return (r.size() > 0);
	}
	
}
