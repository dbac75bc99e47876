package com.welteno.mocha.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welteno.mocha.NSObject;
import com.welteno.mocha.NSURL;
import com.welteno.mocha.NSUserDefaults;

/**
 * Application object for Android; each construction replaces the shared instance, so the most
 * recently created one is what sharedApplication() returns.
 */
public class UIApplication extends NSObject {
//launch option keys
	public static final String LaunchOptionsRemoteNotificationKey = "UIApplicationLaunchOptionsRemoteNotificationKey";
//notifications
	public static final String DidEnterBackgroundNotification = "UIApplicationDidEnterBackgroundNotification";
	public static final String DidFinishLaunchingNotification = "UIApplicationDidFinishLaunchingNotification";
	public static final String WillEnterForegroundNotification = "UIApplicationWillEnterForegroundNotification";
	public static final String WillTerminateNotification = "UIApplicationWillTerminateNotification";
//private static implicits
	private static UIApplication sharedApplication = null;
	public final static String PREFS_DEVICETOKEN = "prefs_device_token";
	private static final String PREFS_NOTIFICATIONS = "prefs_notifications_enabled";
//private instance implicits
	private UIApplicationDelegate delegate;
	private boolean idleTimerDisabled;
    private boolean haveToldDelegate = false;
    private Activity activity;
 
//public static class methods
	public static UIApplication sharedApplication() {
		// Throws until an instance has been constructed; unsafeSharedApplication() returns null in
		// that case instead.
		if (sharedApplication == null) {
			throw new IllegalStateException("Application has not yet been created" );
		}
		return sharedApplication;
	}
	public static UIApplication unsafeSharedApplication() {
		return sharedApplication;
	}
//public non-abstract methods - on the UIApplication abstract implementation

	public UIApplication() {
		// Every construction overwrites the shared instance, so the last one created wins.
		sharedApplication = this;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public final Activity getActivity() {
		return activity;
	}

	public UIApplicationDelegate delegate() {
		return delegate;
	}
	public void setDelegate (UIApplicationDelegate delegate) {
		this.delegate = delegate;
	}
	public UIApplication init () {
		return this;
	}
	public boolean idleTimerDisabled () {
		return idleTimerDisabled;
	}
	public void setIdleTimerDisabled(boolean val) { 
		if (idleTimerDisabled != val) {
			idleTimerDisabled = val;
		}
//don't know how to manage this in android.
	}
	public void setStatusBarHidden(boolean val) {} // not implemented 
	/**
	 * Open the specified URL in an intent.
	 */
	public void openURL(NSURL url) {
		// The delegate gets the first chance at the URL, so it must be set before this call. Only
		// a false return falls through to a VIEW intent, which also needs the activity to be set.
		if (!this.delegate.applicationHandleOpenURL(this, url)) {
			try {
		        Uri uri = Uri.parse(url.toString());
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        activity.startActivity(intent);
		    } catch (ActivityNotFoundException e) {
		        //then be nice to the user
		        new AlertDialog.Builder(activity)
		        	.setTitle("App name goes here")
		            .setMessage("Could not open " + url.toString())
		            .setCancelable(false)
		        	.setPositiveButton(android.R.string.ok, null)
		            .create()
		            .show();
		     }
		}
	}

	public int applicationIconBadgeNumber() {
		// TODO if we want to be able to do anything meaningful with this, we need to make it abstract
		return 0;
	}
	public void setApplicationIconBadgeNumber(int num) {
		// TODO if we want to be able to do anything meaningful with this, we need to make it abstract
	}

	/**
	 * Unlike the iphone this doesn't actually un/register for notifications.
	 * It asks the user once whether notifications are allowed and then reports
	 * the stored device token to the delegate.
	 */
	public void registerForRemoteNotificationTypes(int types) {
		// check to see if the user has already chosen yes or no
		Boolean notificationsEnabled = NSUserDefaults.standardUserDefaults().booleanForKey(PREFS_NOTIFICATIONS);
		// if not, then prompt the notification with a yes/no option
		if (notificationsEnabled == null) {
			// Shown only when no choice is stored yet. It cannot be cancelled, so the user must
			// answer yes or no, and either answer stores the choice and then reports to the
			// delegate.
			Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle("App name goes here")
				.setMessage("May we send you push notifications? These can be configured in Settings.")
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NSUserDefaults.standardUserDefaults().setBooleanForKey(true, PREFS_NOTIFICATIONS);
						onNotificationSettingChange();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NSUserDefaults.standardUserDefaults().setBooleanForKey(false, PREFS_NOTIFICATIONS);
						onNotificationSettingChange();
					}
				})
				.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			dialog.show();
		} else {
			// A choice is already stored, so report it straight away without prompting.
			onNotificationSettingChange();
		}
	}
	
	/**
	 * Will return all the registered push types
	 */
	public int enabledRemoteNotificationTypes() {
		// A stored true maps to All (7); false maps to None (0).
		boolean enabled = NSUserDefaults.standardUserDefaults().boolForKey(PREFS_NOTIFICATIONS);
		return enabled ? UIRemoteNotificationType.All : UIRemoteNotificationType.None;
	}	
	
	public void onNotificationSettingChange() {
		// The delegate hears at most once per instance. Nothing is reported until both the device
		// token and the user's choice are stored, so a later call can still report.
		if (!haveToldDelegate) {
			NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
			if (defaults.contains(PREFS_DEVICETOKEN) &&
				defaults.contains(PREFS_NOTIFICATIONS)) {
				String token = defaults.stringForKey(PREFS_DEVICETOKEN);
				//check to see if we have device token.
				if (enabledRemoteNotificationTypes() == 0 || token == null) {
					this.delegate.applicationDidFailToRegisterForRemoteNotificationsWithError(this, null);
				} else {
					this.delegate.applicationDidRegisterForRemoteNotificationsWithDeviceToken(this, token);
				}
				haveToldDelegate = true;
			}
		}
	}

	public void setNetworkActivityIndicatorVisible(boolean visible) {
		// not implemented
	}
}
