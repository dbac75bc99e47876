package com.welteno.mocha.support;

/**
 * Notification types as bit mask values that can be combined.
 */
public abstract class UIRemoteNotificationType {
	public static final int None = 0;
	public static final int Badge = 1; 
	public static final int Alert = 2;
	public static final int Sound = 4;
	/**
	 * 1 | 2 | 4 = 7; enabledRemoteNotificationTypes returns this when notifications are allowed.
	 */
	public static final int All = Badge | Alert | Sound;
}
