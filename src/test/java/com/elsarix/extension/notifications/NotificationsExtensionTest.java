/*
 * Drives NotificationsExtension through the Host under Robolectric. It checks what the shadow
 * Android services record: posted notifications, scheduled alarms, started activities and
 * registered receivers, plus the events sent back to ActionScript. A zero delay posts at once; a
 * positive delay schedules an alarm whose PendingIntent later posts through NotificationsReceiver.
 * Some tests set NotificationsReceiver's and NotificationsContext's static fields, since these
 * outlive one context.
 */
package com.elsarix.extension.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import example.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsExtensionTest
{
	private final Host mHost = new Host(new NotificationsExtension(), "");
	private final NotificationManager mManager = (NotificationManager)mHost.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
	private final AlarmManager mAlarms = (AlarmManager)mHost.mActivity.getSystemService(Context.ALARM_SERVICE);

	private FREObject notification(String aIconType, int aDelay) throws Exception
	{
		// Builds the object as ActionScript would pass it. The 60 used as delay must put the alarm
		// more than 50000 ms ahead, so delay is read in seconds.
		FREObject tNotification = FREObject.newObject("Notification", null);
		tNotification.setProperty("tickerText", FREObject.newObject("ticker"));
		tNotification.setProperty("title", FREObject.newObject("title"));
		tNotification.setProperty("body", FREObject.newObject("body"));
		tNotification.setProperty("iconType", FREObject.newObject(aIconType));
		tNotification.setProperty("count", FREObject.newObject(3));
		tNotification.setProperty("vibrate", FREObject.newObject(true));
		tNotification.setProperty("playSound", FREObject.newObject(true));
		// An empty sound name with playSound set is expected to give the default sound, as the
		// defaults check below shows.
		tNotification.setProperty("soundName", FREObject.newObject(""));
		tNotification.setProperty("flags", FREObject.newObject(Notification.FLAG_AUTO_CANCEL));
		tNotification.setProperty("delay", FREObject.newObject(aDelay));
		tNotification.setProperty("data", FREObject.newObject("abc"));
		tNotification.setProperty("repeatInterval", FREObject.newObject(0));
		return tNotification;
	}

	private int icon()
	{
		// Resource id of the app's drawable named icon; both "drawable.icon" and the unknown
		// "mail" type must resolve to it.
		return mHost.mActivity.getResources().getIdentifier("icon", "drawable", mHost.mActivity.getPackageName());
	}

	@Test
	public void describesItself() throws Exception
	{
		assertTrue(mHost.call("isSupported").getAsBool());
		assertEquals(NotificationsContext.VERSION, mHost.call("version").getAsString());
		assertEquals("Android", mHost.call("implementation").getAsString());
	}

	@Test
	public void developerKeyIsRefused() throws Exception
	{
		assertFalse(mHost.call("vV2", FREObject.newObject("any-key")).getAsBool());
	}

	@Test
	public void notifyPostsAtOnce() throws Exception
	{
		mHost.call("notify", FREObject.newObject(26), notification("drawable.icon", 0));
		Notification tPosted = shadowOf(mManager).getNotification(26);
		assertEquals("ticker", tPosted.tickerText.toString());
		assertEquals("title", shadowOf(tPosted).getContentTitle().toString());
		assertEquals("body", shadowOf(tPosted).getContentText().toString());
		assertEquals(3, tPosted.number);
		assertEquals(icon(), tPosted.icon);
		// vibrate and playSound map to the default vibration and default sound.
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, tPosted.defaults);
		assertTrue((tPosted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The event is code/level. The level is the id as eight hex digits, then the data, so id
		// 26 gives 0000001A followed by abc.
		assertEquals("[notification:displayed/0000001Aabc]", mHost.mEvents.toString());
	}

	@Test
	public void unknownIconFallsBackToTheAppIcon() throws Exception
	{
		mHost.call("notify", FREObject.newObject(1), notification("mail", 0));
		assertEquals(icon(), shadowOf(mManager).getNotification(1).icon);
	}

	@Test
	public void delayedNotificationIsPostedWhenTheAlarmFires() throws Exception
	{
		mHost.call("notify", FREObject.newObject(7), notification("drawable.icon", 60));
		// A 60 delay posts nothing yet. The alarm must be at least 50 seconds ahead, which allows
		// for the time the test itself takes.
		assertNull(shadowOf(mManager).getNotification(7));
		ShadowAlarmManager.ScheduledAlarm tAlarm = shadowOf(mAlarms).getNextScheduledAlarm();
		assertTrue(tAlarm.triggerAtTime > System.currentTimeMillis() + 50000);

		// Sending the alarm's PendingIntent by hand stands in for the alarm going off. The Host
		// run then lets the broadcast reach the receiver, which posts id 7.
		tAlarm.operation.send();
		mHost.runUntil(() -> false, 0);
		assertEquals("title", shadowOf(shadowOf(mManager).getNotification(7)).getContentTitle().toString());
		assertEquals("[notification:displayed/00000007abc]", mHost.mEvents.toString());
	}

	@Test
	public void selectingRelaunchesTheAppWithItsData() throws Exception
	{
		mHost.call("notify", FREObject.newObject(5), notification("drawable.icon", 0));
		// Cleared so that only the selection event is compared.
		mHost.mEvents.clear();
		shadowOf(mManager).getNotification(5).contentIntent.send();
		mHost.runUntil(() -> false, 0);
		assertEquals("[notification:selected/00000005abc]", mHost.mEvents.toString());
		// Selecting must start AppEntry, carrying the notification's data as the "data" extra.
		Intent tLaunch = shadowOf(mHost.mActivity.getApplication()).getNextStartedActivity();
		assertEquals(AppEntry.class.getName(), tLaunch.getComponent().getClassName());
		assertEquals("abc", tLaunch.getStringExtra("data"));

		// The relaunched app asks for its startup data; a plain launch has none.
		mHost.mEvents.clear();
		// The launch intent is replayed into a new AppEntry given to the context, so
		// checkStartupData reads its data and reports the same selected event.
		Activity tRelaunched = Robolectric.buildActivity(AppEntry.class, tLaunch).setup().get();
		mHost.mContext.setActivity(tRelaunched);
		mHost.call("checkStartupData");
		assertEquals("[notification:selected/00000005abc]", mHost.mEvents.toString());
		mHost.mEvents.clear();
		// A plain ACTION_MAIN launch carries no data, so no event is expected.
		mHost.mContext.setActivity(Robolectric.buildActivity(AppEntry.class, new Intent(Intent.ACTION_MAIN)).setup().get());
		mHost.call("checkStartupData");
		assertEquals("[]", mHost.mEvents.toString());
	}

	@Test
	public void cancelRemovesNotificationsAndAlarms() throws Exception
	{
		mHost.call("notify", FREObject.newObject(1), notification("drawable.icon", 0));
		mHost.call("notify", FREObject.newObject(2), notification("drawable.icon", 0));
		mHost.call("notify", FREObject.newObject(3), notification("drawable.icon", 60));
		mHost.call("cancel", FREObject.newObject(1));
		// Cancelling a shown id removes that notification from the manager.
		assertNull(shadowOf(mManager).getNotification(1));
		// As in a new run of the app, whose first call is cancel: the action holds its default.
		NotificationsReceiver.NOTIFICATION_DELAY_ACTION = "com.elsarix.extension.notifications.DELAYED_NOTIFICATION";
		mHost.call("cancel", FREObject.newObject(3));
		// Id 3 only had an alarm, and cancelling it must unschedule that alarm even after the
		// action is reset.
		assertNull(shadowOf(mAlarms).getNextScheduledAlarm());
		mHost.call("cancelAll");
		// cancelAll clears the one notification left, id 2.
		assertEquals(0, shadowOf(mManager).size());
		// setBadgeNumber returns no value on Android.
		assertNull(mHost.call("setBadgeNumber", FREObject.newObject(4)));
	}

	@Test
	public void delayedIntentWithoutItsNotificationPostsNothing()
	{
		// checkActions sets up the action names first. An intent for id 9, which was never
		// notified, must post nothing.
		NotificationsReceiver.checkActions(mHost.mActivity);
		new NotificationsReceiver().onReceive(mHost.mActivity, new Intent(NotificationsReceiver.NOTIFICATION_DELAY_ACTION).putExtra("id", 9));
		assertEquals(0, shadowOf(mManager).size());
	}

	@Test
	public void runtimeReceiverIsRegisteredAgainAfterDispose()
	{
		// As in an app whose manifest declares no receiver: the context registers its own.
		shadowOf(mHost.mActivity.getPackageManager()).removeReceiver(new ComponentName(mHost.mActivity, NotificationsReceiver.class));
		NotificationsContext tFirst = (NotificationsContext)mHost.mContext;
		tFirst.registerReceiver();
		tFirst.dispose();
		// A second context from the same extension stands for a later run. Its registerReceiver
		// must install a receiver again after the first context is disposed.
		NotificationsContext tNext = (NotificationsContext)mHost.mExtension.createContext("");
		tNext.setActivity(mHost.mActivity);
		tNext.registerReceiver();
		// The static notificationsReceiver must now be among the application's registered
		// receivers.
		assertTrue(shadowOf(mHost.mActivity.getApplication()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == NotificationsContext.notificationsReceiver));
		tNext.dispose();
		// Disposing the second context leaves the static field null.
		assertNull(NotificationsContext.notificationsReceiver);
	}
}
