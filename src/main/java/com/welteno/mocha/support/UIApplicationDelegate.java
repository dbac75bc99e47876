package com.welteno.mocha.support;

import com.welteno.mocha.NSError;
import com.welteno.mocha.NSURL;

import java.util.HashMap;

/**
 * Callbacks from UIApplication. openURL asks applicationHandleOpenURL before firing any intent.
 * The two registration callbacks come from onNotificationSettingChange at most once per instance,
 * and the failure callback receives a null error.
 */
public interface UIApplicationDelegate {
	/**
	 * Called when the user opens an external URI from the context of this app. The application argument is the
	 * singleton UIApplication. The url contains the URL the user clicked.
	 * 
	 * @return "true" if the delegate was able to handle the url; "false" otherwise
	 */
	public boolean applicationHandleOpenURL(UIApplication application, NSURL url);
	/**
	 * Called when application was launched, possibly with a local or remote notification.
	 * The delegate must <tt>return true</tt> to indicate that it was able to handle the launch options.
	 * <tt>launchOptions</tt> may be <tt>null</tt>.
	 */
	public boolean applicationDidFinishLaunchingWithOptions(UIApplication application, HashMap<String, Object> launchOptions);
	/**
	 * Implements the <tt>@selector selector</tt> of the same name.
	 */
	public void applicationDidFailToRegisterForRemoteNotificationsWithError(UIApplication application, NSError err);
	/**
	 * Implements the <tt>@selector selector</tt> of the same name.
	 */
	public void applicationDidReceiveRemoteNotification(UIApplication application, HashMap<String, Object> userInfo);
	/**
	 * Implements the <tt>@selector selector</tt> of the same name.
	 */
	public void applicationDidRegisterForRemoteNotificationsWithDeviceToken(UIApplication application, String deviceToken);

}
