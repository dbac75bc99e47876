/*
 * Exercises the runtime layer under Robolectric: URL loading, both blocking and through delegate
 * callbacks, repeating timers and detached threads, push-permission prompts, URL opening, the
 * screen frame and network status. Each test records what it sees as strings in the shared mCalls
 * list, which the @SelectorTarget callbacks and the Delegate append to, and then compares the
 * list's text with an expected order. serve starts a local HTTP server that echoes the request, so
 * the response body shows what was sent. idleUntil drives the paused main looper so that callbacks
 * posted there actually run.
 */
package com.welteno.mocha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.adobe.air.AppEntry;
import com.sun.net.httpserver.HttpServer;
import com.welteno.mocha.support.Out;
import com.welteno.mocha.support.Selector;
import com.welteno.mocha.support.SelectorTarget;
import com.welteno.mocha.support.Support;
import com.welteno.mocha.support.UIApplication;
import com.welteno.mocha.support.UIApplicationDelegate;
import com.welteno.mocha.support.UIDevice;
import com.welteno.mocha.support.UIScreen;
import com.welteno.network.DMONetworkStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTest
{
	/**
	 * Synchronized because connection and thread callbacks can add entries from background threads
	 * while the test thread reads; JUnit builds a new test object per test method, so every test
	 * starts with an empty list.
	 */
	private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp()
	{
		// Runs before each test so the runtime classes see this test's application context.
		Support.setContext(RuntimeEnvironment.getApplication());
	}

	private static HttpServer serve(String aBody) throws Exception
	{
		// Port 0 lets the system pick a free port; callers read it back through
		// getAddress().getPort().
		HttpServer tServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tServer.createContext("/", aExchange -> {
			// The echo is the method, the request body, the X-Test header and aBody joined by
			// spaces; a GET with no body and no header gives "GET  null ok", with two spaces for
			// the empty body and "null" for the missing header.
			byte[] tBody = (aExchange.getRequestMethod() + " " + new String(aExchange.getRequestBody().readAllBytes(), "UTF-8") + " " + aExchange.getRequestHeaders().getFirst("X-Test") + " " + aBody).getBytes("UTF-8");
			aExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			// 201 rather than 200 shows that statusCode reports the server's real status; the
			// length is given up front, so the body is sent with a fixed length.
			aExchange.sendResponseHeaders(201, tBody.length);
			try (OutputStream tOut = aExchange.getResponseBody())
			{
				tOut.write(tBody);
			}
		});
		tServer.start();
		return tServer;
	}

	private static void idleUntil(java.util.function.BooleanSupplier aDone) throws Exception
	{
		// Polls for at most 5000 ms and returns quietly on timeout, leaving the assertion that
		// follows to fail and show the actual list.
		long tEnd = System.currentTimeMillis() + 5000;
		while (!aDone.getAsBoolean() && System.currentTimeMillis() < tEnd)
		{
			// Work posted to the main looper runs only when the looper is idled; the 10 ms sleep
			// gives background threads time to post.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void connectionLoadsSynchronously() throws Exception
	{
		HttpServer tServer = serve("ok");
		NSMutableURLRequest tRequest = new NSMutableURLRequest();
		tRequest.setURL(NSURL.URLWithString("http://127.0.0.1:" + tServer.getAddress().getPort() + "/x"));
		tRequest.setHTTPMethod("POST");
		// The value comes first and the header name second, so X-Test carries "yes".
		tRequest.setValueForHTTPHeaderField("yes", "X-Test");
		tRequest.setHTTPBody("body");
		Out<NSURLResponse> tResponse = new Out<NSURLResponse>();
		Out<NSError> tError = new Out<NSError>();
		NSData tData = NSURLConnection.sendSynchronousRequestReturningResponseAndError(tRequest, tResponse, tError);
		// Stopping here means the server is already down for the failure check below.
		tServer.stop(0);
		// "POST body yes ok" traces method, request body, header value and the server's fixed text
		// through the echo.
		assertEquals("POST body yes ok", new String(tData.bytes(), "UTF-8"));
		assertEquals(201, ((NSHTTPURLResponse)tResponse.getValue()).statusCode());
		// The Content-Type "text/plain; charset=utf-8" is split into the MIME type and the
		// encoding name.
		assertEquals("text/plain", tResponse.getValue().MIMEType());
		assertEquals("utf-8", tResponse.getValue().textEncodingName());
		assertFalse(tError.hasValue());

		// With the server stopped, the same URL fails: the result is null and the error holder
		// gets a value.
		assertNull(NSData.dataWithContentsOfURL(NSURL.URLWithString("http://127.0.0.1:" + tServer.getAddress().getPort() + "/x"), tError));
		assertTrue(tError.hasValue());
	}

	@SelectorTarget
	public void connectionDidReceiveResponse(NSURLConnection aConnection, NSURLResponse aResponse)
	{
		// Records the status and whether the callback ran on the main looper.
		mCalls.add("response " + ((NSHTTPURLResponse)aResponse).statusCode() + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
	}

	@SelectorTarget
	public void connectionDidReceiveData(NSURLConnection aConnection, byte[] aData)
	{
		mCalls.add("data " + new String(aData));
	}

	@SelectorTarget
	public void connectionDidFinishLoading(NSURLConnection aConnection)
	{
		mCalls.add("finished");
	}

	@SelectorTarget
	public void connectionDidFailWithError(NSURLConnection aConnection, NSError aError)
	{
		mCalls.add("failed");
	}

	@Test
	public void connectionLoadsAsynchronously() throws Exception
	{
		HttpServer tServer = serve("ok");
		String tUrl = "http://127.0.0.1:" + tServer.getAddress().getPort() + "/";
		// No separate start call follows; the callbacks expected below show that loading begins
		// from initWithRequestDelegate, with this test object as the delegate.
		new NSURLConnection().initWithRequestDelegate(NSURLRequest.requestWithURL(NSURL.URLWithString(tUrl)), this);
		idleUntil(() -> mCalls.contains("finished"));
		// The order is response, then data, then finished; requestWithURL sends a GET with no body
		// or X-Test header, hence the data "GET  null ok".
		assertEquals("[response 201 on main, data GET  null ok, finished]", mCalls.toString());

		tServer.stop(0);
		mCalls.clear();
		// The server is stopped, so the same URL yields only the failure callback.
		new NSURLConnection().initWithRequestDelegate(NSURLRequest.requestWithURL(NSURL.URLWithString(tUrl)), this);
		idleUntil(() -> !mCalls.isEmpty());
		assertEquals("[failed]", mCalls.toString());
	}

	@SelectorTarget
	public void tick(NSTimer aTimer)
	{
		mCalls.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other");
		// Invalidating on the third tick ends the repetition; without it the 10 s of idling at a
		// 0.5 s interval would fire about 20 ticks.
		if (mCalls.size() == 3)
		{
			aTimer.invalidate();
		}
	}

	@SelectorTarget
	public void work(String aWhat)
	{
		// " elsewhere" is added only when both the Android looper and NSThread report a thread
		// other than the main one.
		mCalls.add(aWhat + (Looper.myLooper() != Looper.getMainLooper() && !NSThread.isMainThread() ? " elsewhere" : ""));
	}

	@Test
	public void timersRepeatOnTheMainLooperAndThreadsRunElsewhere() throws Exception
	{
		// The repeating timer fires on the main looper as idleFor advances its clock, until tick
		// invalidates it after three calls.
		NSTimer.scheduledTimerWithTimeIntervalTargetSelectorUserInfoAndRepeats(0.5, this, new Selector("tick"), null, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("[main, main, main]", mCalls.toString());

		mCalls.clear();
		// work("job") runs on a real separate thread, so the test has to poll until it records.
		NSThread.detachNewThreadSelectorToTargetWithObject(new Selector("work"), this, "job");
		idleUntil(() -> !mCalls.isEmpty());
		assertEquals("[job elsewhere]", mCalls.toString());
	}

	/**
	 * Records open-URL and push callbacks into the enclosing test's mCalls; mHandles decides
	 * whether applicationHandleOpenURL claims a URL.
	 */
	private class Delegate implements UIApplicationDelegate
	{
		boolean mHandles;

		public boolean applicationHandleOpenURL(UIApplication aApplication, NSURL aUrl) { mCalls.add("open " + aUrl); return mHandles; }
		public boolean applicationDidFinishLaunchingWithOptions(UIApplication aApplication, HashMap<String, Object> aOptions) { return true; }
		public void applicationDidFailToRegisterForRemoteNotificationsWithError(UIApplication aApplication, NSError aError) { mCalls.add("failed"); }
		public void applicationDidReceiveRemoteNotification(UIApplication aApplication, HashMap<String, Object> aInfo) { }
		public void applicationDidRegisterForRemoteNotificationsWithDeviceToken(UIApplication aApplication, String aToken) { mCalls.add("token " + aToken); }
	}

	private UIApplication application(Delegate aDelegate)
	{
		UIApplication tApplication = new UIApplication();
		// Each application gets its own AppEntry activity, taken through its lifecycle, from which
		// openURL starts activities.
		tApplication.setActivity(Robolectric.buildActivity(AppEntry.class).setup().get());
		tApplication.setDelegate(aDelegate);
		return tApplication;
	}

	@Test
	public void pushPermissionIsAskedOnceAndReported()
	{
		// The stored token is what the delegate receives, as "token abc", once the user accepts.
		NSUserDefaults.standardUserDefaults().setStringForKey("abc", UIApplication.PREFS_DEVICETOKEN);
		application(new Delegate()).registerForRemoteNotificationTypes(7);
		AlertDialog tDialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		tDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the accept click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[token abc]", mCalls.toString());

		// The choice is stored: a new run asks nothing and reports at once.
		ShadowAlertDialog.reset();
		// With notifications stored as refused, the second application shows no dialog and reports
		// failure at once, with no idling needed.
		NSUserDefaults.standardUserDefaults().setBooleanForKey(false, "prefs_notifications_enabled");
		application(new Delegate()).registerForRemoteNotificationTypes(7);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The list is not cleared between runs, so the first run's token entry stays.
		assertEquals("[token abc, failed]", mCalls.toString());
	}

	@Test
	public void openUrlAsksTheDelegateFirst()
	{
		Delegate tDelegate = new Delegate();
		UIApplication tApplication = application(tDelegate);
		tDelegate.mHandles = true;
		tApplication.openURL(NSURL.URLWithString("app://inside"));
		Activity tActivity = tApplication.getActivity();
		// When the delegate claims the URL, no activity is started.
		assertNull(shadowOf(tActivity).getNextStartedActivity());
		tDelegate.mHandles = false;
		tApplication.openURL(NSURL.URLWithString("https://example.org/"));
		// When it declines, a VIEW intent carrying the URL is started.
		Intent tView = shadowOf(tActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tView.getAction());
		assertEquals("https://example.org/", tView.getDataString());
		// The delegate is asked in both cases.
		assertEquals("[open app://inside, open https://example.org/]", mCalls.toString());
	}

	@Test
	public void screenAndConnectionComeFromTheDevice()
	{
		Rect tFrame = UIScreen.mainScreen().applicationFrame();
		assertEquals(0, tFrame.left);
		assertTrue(tFrame.width() > 0 && tFrame.height() > 0);

		ConnectivityManager tManager = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi maps to ViaWifi, a mobile network to ViaCarrier, and no active network to
		// NotReachable.
		shadowOf(tManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(DMONetworkStatus.ViaWifi, UIDevice.currentDevice.internetConnectionStatus());
		shadowOf(tManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(DMONetworkStatus.ViaCarrier, UIDevice.currentDevice.internetConnectionStatus());
		shadowOf(tManager).setActiveNetworkInfo(null);
		assertEquals(DMONetworkStatus.NotReachable, UIDevice.currentDevice.internetConnectionStatus());
	}
}
