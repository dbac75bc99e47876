/*
 * Tests the analytics extension end to end. Each test calls the extension's context functions by
 * name through Host, as the AIR runtime would, and checks what a local StubServer receives at the
 * analytics URL. startBackend creates a temporary folder and the server, writes the server's URL
 * into the DMOAnalyticsURL meta-data, and only then initializes with key and secret. Logged events
 * go out only after flushAnalyticsQueue and are sent in the background, so tests poll with
 * runUntil. stopBackend stops whichever server the test last started.
 */
package com.zalmevia.analytics;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.mobilenetwork.referralstore.DMNReferralStoreActivity;
import com.welteno.analytics.DMOAnalytics;
import com.welteno.mocha.NSURL;
import com.welteno.mocha.support.BacklogManager;
import com.welteno.network.DMOBackendConnection;
import com.welteno.network.DMOBackendResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.Host;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DMOAnalyticsANEExtensionTest
{
	/**
	 * A field initializer, so every test gets a fresh activity and context, created before
	 * startBackend runs.
	 */
	private final Host mHost = new Host(new DMOAnalyticsANEExtension(), "");
	private File mFolder;
	private StubServer mServer;

	@Before
	public void startBackend() throws Exception
	{
		mFolder = Files.createTempDirectory("backend").toFile();
		mServer = new StubServer(0, mFolder, "secret", "anehost:stub-password");
		// The meta-data is written into the package info that Robolectric holds for the activity's
		// package, so the extension reads the stub URL from its application's meta-data.
		shadowOf(mHost.mActivity.getPackageManager()).getInternalMutablePackageInfo(mHost.mActivity.getPackageName()).applicationInfo.metaData
				.putString("DMOAnalyticsURL", "http://127.0.0.1:" + mServer.getPort() + "/analytics");
		mHost.call("initialize", FREObject.newObject("key"), FREObject.newObject("secret"));
		// The manager of an earlier test would still be shared: this test's one takes its place.
		new DMOAnalytics(mHost.mActivity, DMOAnalyticsANEContext.key, DMOAnalyticsANEContext.secret);
	}

	@After
	public void stopBackend()
	{
		mServer.stop();
	}

	private List<String> methods()
	{
		List<String> tMethods = new ArrayList<String>();
		// Iterates over a copy, because the server may add events from its own thread during the
		// loop.
		for (Map<String, String> tEvent : new ArrayList<Map<String, String>>(mServer.getAnalyticsEvents()))
		{
			tMethods.add(tEvent.get("method"));
		}
		return tMethods;
	}

	private void flushAndWaitFor(int aEvents) throws Exception
	{
		mHost.call("flushAnalyticsQueue");
		// Waits up to 10 s for at least aEvents events; on timeout the assertTrue fails the test.
		assertTrue(mHost.runUntil(() -> mServer.getAnalyticsEvents().size() >= aEvents, 10000));
	}

	@Test
	public void initializeNeedsKeyAndSecret() throws Exception
	{
		assertEquals("key", DMOAnalyticsANEContext.key);
		assertEquals("secret", DMOAnalyticsANEContext.secret);
		// One argument instead of two: the key stays unchanged, and the extension sends a FATAL
		// status event naming the function class.
		mHost.call("initialize", FREObject.newObject("other"));
		assertEquals("key", DMOAnalyticsANEContext.key);
		assertEquals("[Invalid arguments number for method 'com.zalmevia.analytics.functions.Initialize'/FATAL]", mHost.mEvents.toString());
	}

	@Test
	public void loggedEventReachesTheBackendSigned() throws Exception
	{
		mHost.call("logAnalyticsEvent", FREObject.newObject("level up"));
		flushAndWaitFor(1);
		Map<String, String> tEvent = mServer.getAnalyticsEvents().get(0);
		assertEquals("level up", tEvent.get("method"));
		// api_key is the key given at initialize; bundle_id is the app's package name.
		assertEquals("key", tEvent.get("api_key"));
		assertEquals(mHost.mActivity.getPackageName(), tEvent.get("bundle_id"));
	}

	@Test
	public void eventContextIsSentAsItsData() throws Exception
	{
		mHost.call("logAnalyticsEventWithContext", FREObject.newObject("buy"),
				FREArray.newArray(FREObject.newObject("item"), FREObject.newObject("price")),
				FREArray.newArray(FREObject.newObject("sword"), FREObject.newObject("3")));
		flushAndWaitFor(1);
		// Parallel key and value arrays become one JSON object; building the expected text through
		// JSONObject.toString gives it the same formatting.
		assertEquals(new org.json.JSONObject("{\"item\":\"sword\",\"price\":\"3\"}").toString(), mServer.getAnalyticsEvents().get(0).get("data"));
	}

	@Test
	public void eventsTheBackendMissesAreSentFromTheBacklog() throws Exception
	{
		int tPort = mServer.getPort();
		// With the server down, the flush fails and the event is kept as one file in the analytics
		// backlog folder.
		mServer.stop();
		mHost.call("logAnalyticsEvent", FREObject.newObject("offline"));
		mHost.call("flushAnalyticsQueue");
		assertTrue(mHost.runUntil(() -> BacklogManager.countFilesInAnalyticsDir() == 1, 10000));

		// Restarting on the same port keeps the meta-data URL valid.
		mServer = new StubServer(tPort, mFolder, "secret", "anehost:stub-password");
		mHost.call("logAnalyticsEvent", FREObject.newObject("online"));
		flushAndWaitFor(2);
		// The backlogged event arrives before the new one, and the backlog is empty afterwards.
		assertEquals("[offline, online]", methods().toString());
		assertEquals(0, BacklogManager.countFilesInAnalyticsDir());
	}

	@Test
	public void responseWithoutAServerHasNoStatusTextOrContent() throws Exception
	{
		mServer.stop();
		// The connection is built directly and posts to a port where nothing listens; the result
		// is status -1 with null text and content.
		DMOBackendConnection tConnection = new DMOBackendConnection().initWithURLKeyAndSecret(NSURL.URLWithString("http://127.0.0.1:" + mServer.getPort() + "/analytics"), "key", "secret");
		DMOBackendResponse tResponse = new DMOBackendResponse().initWithConnectionAndPOSTDictionary(tConnection, new HashMap<String, Object>());
		assertEquals(-1, tResponse.statusCode());
		assertNull(tResponse.statusText());
		assertNull(tResponse.content());
	}

	@Test
	public void appLifecycleEventsReachTheBackend() throws Exception
	{
		mHost.call("logAnalyticsEventAppStart");
		mHost.call("logAnalyticsEventAppForeground");
		mHost.call("logAnalyticsEventAppBackground");
		mHost.call("logAnalyticsEventAppEnd");
		flushAndWaitFor(4);
		// Each lifecycle call yields one event, named as listed, in call order.
		assertEquals("[app_start, app_foreground, app_background, app_end]", methods().toString());
		Map<String, String> tStart = mServer.getAnalyticsEvents().get(0);
		assertEquals("Android", tStart.get("os_type"));
		assertEquals("1.0", tStart.get("app_version"));
		assertTrue(tStart.containsKey("model") && tStart.containsKey("is_new_user") && tStart.containsKey("DMOLibVersion"));
	}

	@Test
	public void autoEventServiceLogsAndFlushesByItself() throws Exception
	{
		// A separate AppEntry activity whose pause and resume the service reports as
		// app_background and then app_foreground.
		ActivityController<AppEntry> tController = Robolectric.buildActivity(AppEntry.class).setup();
		mHost.call("startAutoEventService");
		tController.pause();
		tController.resume();
		// Advancing the main looper's clock by 61 s lets the service's scheduled work run; no
		// flushAnalyticsQueue call is made here.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(mHost.runUntil(() -> mServer.getAnalyticsEvents().size() >= 2, 10000));
		assertEquals("[app_background, app_foreground]", methods().toString());
	}

	@Test
	public void referralStoreOpensAndCloses() throws Exception
	{
		mHost.call("showReferralStore", FREObject.newObject("app"), FREObject.newObject("user"), FREObject.newObject("http://boot"), FREObject.newObject("http://gcs"));
		Intent tIntent = shadowOf(mHost.mActivity.getApplication()).getNextStartedActivity();
		// The started intent is only recorded, so the test builds the store activity from it.
		DMNReferralStoreActivity tStore = Robolectric.buildActivity(DMNReferralStoreActivity.class, tIntent).setup().get();
		String tText = ((TextView)((ViewGroup)tStore.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		// The store's first content view lists the four arguments as labelled lines.
		assertTrue(tText, tText.contains("app_id: app\ndmo_user_id: user\nboot_url: http://boot\ngcs_url: http://gcs"));
		mHost.call("hideReferralStore");
		// hideReferralStore finishes the store activity that is open.
		assertTrue(tStore.isFinishing());
	}
}
