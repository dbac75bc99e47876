/*
 * Holds the event name strings for notification selection and display status events.
 */
package com.elsarix.extension.notifications.events;

public class NotificationsEvents
{

	public static String NOTIFICATION_SELECTED			    =   "notification:selected";
	public static String NOTIFICATION_DISPLAYED			    =   "notification:displayed";

}
