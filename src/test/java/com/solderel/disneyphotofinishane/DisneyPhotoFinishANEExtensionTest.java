/*
 * Drives the extension under test through the Host against a StubServer that serves a temporary
 * content directory; the CMSURL meta-data points at it before each test. The context asks Android
 * to start MBProgressHUDActivity2 as its loading screen. Tests build that activity from the
 * started intent, then wait on the Host for the CONFIG_, SHOUTOUT_ or AUDIBLE_SCAN events that the
 * background work sends. Results are checked in the app's files directory and in the LastUpdated
 * preference.
 */
package com.solderel.disneyphotofinishane;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.fre.FREObject;
import com.solderel.agegate.AgeGateContext;
import com.solderel.agegate.AgeGateExtension;
import com.solderel.filesystemane.FileSystemANEContext;
import com.solderel.filesystemane.FileSystemANEExtension;
import com.solderel.gallerybrowse.GalleryBrowseContext;
import com.solderel.gallerybrowse.GalleryBrowseExtension;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import example.Host;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisneyPhotoFinishANEExtensionTest
{
	private final Host mHost = new Host(new DisneyPhotoFinishANEExtension(), "DisneyPhotoFinishANE");
	private File mContent;
	private StubServer mServer;

	@Before
	public void startServer() throws Exception
	{
		// The served content holds one image text file and the .config file, the files an update
		// is expected to fetch.
		mContent = Files.createTempDirectory("content").toFile();
		new File(mContent, "assets/img").mkdirs();
		Files.write(new File(mContent, "assets/img/a.txt").toPath(), "new".getBytes());
		Files.write(new File(mContent, "assets/AudibleMagic.config").toPath(), "updated".getBytes());
		mServer = new StubServer(0, mContent);
		cmsUrl("http://127.0.0.1:" + mServer.getPort() + "/");
	}

	@After
	public void stopServer()
	{
		mServer.stop();
	}

	private void cmsUrl(String aUrl)
	{
		// Sets CMSURL in the shadow package's application meta-data, where the context reads its
		// server address.
		shadowOf(mHost.mActivity.getPackageManager()).getInternalMutablePackageInfo(mHost.mActivity.getPackageName()).applicationInfo.metaData.putString("CMSURL", aUrl);
	}

	private String url()
	{
		return "http://127.0.0.1:" + mServer.getPort() + "/";
	}

	private static FREObject string(String aValue) throws Exception
	{
		return FREObject.newObject(aValue);
	}

	/** Android's part: starts the loading screen that the context asked for. */
	private MBProgressHUDActivity2 startLoadingScreen()
	{
		// The next activity started from the Host's activity must be the loading screen. Building
		// it from that intent runs its setup as Android would.
		Intent tIntent = shadowOf(mHost.mActivity).getNextStartedActivity();
		assertEquals(MBProgressHUDActivity2.class.getName(), tIntent.getComponent().getClassName());
		return Robolectric.buildActivity(MBProgressHUDActivity2.class, tIntent).setup().get();
	}

	private String textOf(MBProgressHUDActivity2 aActivity)
	{
		// Resource ids are looked up by "type.name" through the context, so the test and the code
		// resolve the same id.
		return ((TextView)aActivity.findViewById(mHost.mContext.getResourceId("id.LoadingTextView"))).getText().toString();
	}

	private boolean eventArrived(String aPrefix) throws Exception
	{
		// Gives up after the 10000 timeout passed to runUntil; false means no event with that
		// prefix arrived.
		return mHost.runUntil(() -> mHost.mEvents.stream().anyMatch(e -> e.startsWith(aPrefix)), 10000);
	}

	private String lastEvent()
	{
		return mHost.mEvents.get(mHost.mEvents.size() - 1);
	}

	private File file(String aPath)
	{
		return new File(mHost.mActivity.getFilesDir(), aPath);
	}

	private String savedDate()
	{
		// Empty when no update has saved a date yet.
		return mHost.mActivity.getSharedPreferences(DisneyPhotoFinishANEContext.PREFERENCES_NAME, 0).getString("LastUpdated", "");
	}

	@Test
	public void nativeAlertShowsItsTexts() throws Exception
	{
		mHost.call("FireNativeAlert", string("Title"), string("Message"), string("OK"));
		AlertDialog tDialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(tDialog).getTitle().toString());
		assertEquals("Message", shadowOf(tDialog).getMessage().toString());
		assertEquals("OK", tDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, tDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void launchViewBootsAndUpdatesFromTheServer() throws Exception
	{
		// A cache_ file that a boot is expected to delete.
		file("cs_cache_1").createNewFile();
		mHost.call("ShowLaunchView", string("ignored"), string("phone"), string("no"));
		MBProgressHUDActivity2 tScreen = startLoadingScreen();
		assertEquals("Checking for updates...", textOf(tScreen));
		ImageView tLogo = (ImageView)tScreen.findViewById(mHost.mContext.getResourceId("id.ImageLogo"));
		assertEquals(View.VISIBLE, tLogo.getVisibility());
		// With the "phone" argument, the logo shows the default320x480 drawable.
		assertEquals(mHost.mContext.getResourceId("drawable.default320x480"), shadowOf(tLogo.getDrawable()).getCreatedFromResId());

		assertTrue(eventArrived("CONFIG_"));
		assertEquals("CONFIG_DOWNLOAD_SUCCESS/Update done!", lastEvent());
		assertFalse(file("cs_cache_1").exists());
		// The update also keeps a copy of the .config file under cache/assets/assets, next to the
		// one under assets.
		assertTrue(file("cache/assets/assets/AudibleMagic.config").isFile());
		assertEquals("new", new String(Files.readAllBytes(file("assets/img/a.txt").toPath())));
		assertEquals("updated", new String(Files.readAllBytes(file("assets/AudibleMagic.config").toPath())));
		// A successful boot saves the server's date, which lets the second boot report FALSE.
		assertFalse(savedDate().isEmpty());
		assertEquals("Starting up!", textOf(tScreen));

		mHost.call("HideLaunchView");
		// Closing happens later, so the test waits for isFinishing instead of checking at once.
		assertTrue(mHost.runUntil(tScreen::isFinishing, 2000));

		// A second boot finds the saved date already the server's.
		mHost.mEvents.clear();
		mHost.call("ShowLaunchView", string(""), string("phone"), string("no"));
		startLoadingScreen();
		assertTrue(eventArrived("CONFIG_"));
		assertEquals("[CONFIG_LAST_UPDATED/FALSE]", mHost.mEvents.toString());
	}

	@Test
	public void launchViewWithoutServerFails() throws Exception
	{
		mServer.stop();
		mHost.call("ShowLaunchView", string(""), string("phone"), string("no"));
		startLoadingScreen();
		assertTrue(eventArrived("CONFIG_"));
		// With the server stopped, the boot ends in CONFIG_DOWNLOAD_FAILED followed by a reason.
		assertTrue(lastEvent().startsWith("CONFIG_DOWNLOAD_FAILED/"));
	}

	@Test
	public void checkForUpdatesComparesTheSavedDate() throws Exception
	{
		mHost.call("CheckForUpdates", string("Checking"), string("phone"), string("no"));
		MBProgressHUDActivity2 tScreen = startLoadingScreen();
		// CheckForUpdates shows the loading screen with its logo hidden.
		assertEquals(View.INVISIBLE, tScreen.findViewById(mHost.mContext.getResourceId("id.ImageLogo")).getVisibility());
		assertTrue(eventArrived("CONFIG_"));
		String tServerDate = lastEvent().substring("CONFIG_LAST_UPDATED/TRUE:".length());
		// The date is taken after the "TRUE:" prefix. Comparing the prefix plus the date with the
		// event checks the prefix: an event too short fails in substring, and any other event
		// differs.
		assertEquals("CONFIG_LAST_UPDATED/TRUE:" + tServerDate, lastEvent());
		// Checking alone downloads nothing.
		assertFalse(file("assets").exists());

		mHost.call("HideLoadingView");
		assertTrue(mHost.runUntil(tScreen::isFinishing, 2000));
		mHost.runUntil(() -> false, 100);
		mHost.mEvents.clear();
		((DisneyPhotoFinishANEContext)mHost.mContext).SetStringPreferences("LastUpdated", tServerDate);
		mHost.call("CheckForUpdates", string("Checking"), string("phone"), string("no"));
		startLoadingScreen();
		assertTrue(eventArrived("CONFIG_"));
		assertEquals("[CONFIG_LAST_UPDATED/FALSE]", mHost.mEvents.toString());
	}

	@Test
	public void updatesDownloadWhatDiffersAndSaveTheDate() throws Exception
	{
		file("assets/img").mkdirs();
		// A local file whose content differs from the server's must be replaced.
		Files.write(file("assets/img/a.txt").toPath(), "old".getBytes());
		mHost.call("Updates", string("Updating"), string("2026-12-01"), string("phone"), string("no"));
		startLoadingScreen();
		assertTrue(eventArrived("CONFIG_"));
		assertEquals("CONFIG_DOWNLOAD_SUCCESS/Update done!", lastEvent());
		assertEquals("new", new String(Files.readAllBytes(file("assets/img/a.txt").toPath())));
		// The saved date is the one passed to Updates, not one from the server.
		assertEquals("2026-12-01", savedDate());
	}

	@Test
	public void updatesWithAnEmptyFileListOnlySaveTheDate() throws Exception
	{
		// With nothing to fetch, the update still succeeds and saves the date.
		new File(mContent, "assets/img/a.txt").delete();
		new File(mContent, "assets/AudibleMagic.config").delete();
		mHost.call("Updates", string("Updating"), string("2026-12-02"), string("phone"), string("no"));
		startLoadingScreen();
		assertTrue(eventArrived("CONFIG_"));
		assertEquals("CONFIG_DOWNLOAD_SUCCESS/Update done!", lastEvent());
		assertEquals("2026-12-02", savedDate());
	}

	@Test
	public void loadingViewShowsTextAndClosesEvenWhenHiddenEarly() throws Exception
	{
		mHost.call("ShowLoadingView", string("Saving"));
		mHost.call("ShowLoadingView", string("Again"));
		MBProgressHUDActivity2 tScreen = startLoadingScreen();
		// A second ShowLoadingView while the first screen is pending starts no new activity and
		// keeps the first text.
		assertNull(shadowOf(mHost.mActivity).getNextStartedActivity());
		assertEquals("Saving", textOf(tScreen));
		mHost.call("HideLoadingView");
		assertTrue(mHost.runUntil(tScreen::isFinishing, 2000));

		// The hide comes before the screen is up: the screen closes as soon as it is.
		mHost.call("ShowLoadingView", string("Quick"));
		mHost.call("HideLoadingView");
		tScreen = startLoadingScreen();
		MBProgressHUDActivity2 tQuick = tScreen;
		assertTrue(mHost.runUntil(tQuick::isFinishing, 2000));
	}

	@Test
	public void hideAllUIBarHidesTheBars()
	{
		mHost.call("HideAllUIBar");
		assertFalse(mHost.mActivity.getActionBar().isShowing());
		int tFlags = mHost.mActivity.getWindow().getDecorView().getSystemUiVisibility();
		// Exactly these two flags hide the navigation and status bars, and the action bar is
		// hidden too.
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN, tFlags);
	}

	@Test
	public void shoutoutIsPostedToTheServer() throws Exception
	{
		// Accented text checks that the message reaches the server intact; the server's JSON reply
		// is passed on in the SHOUTOUT_SUCCESS event.
		mHost.call("SendShoutout", string(url() + "shoutout"), string("José"), string("11"), string("QC"), string("Allô Montréal, ça va?"));
		assertTrue(eventArrived("SHOUTOUT_"));
		assertTrue(lastEvent(), lastEvent().startsWith("SHOUTOUT_SUCCESS/{\"Id\":1,\"Message\":\"Thanks José from QC!\"}"));
		assertEquals("Allô Montréal, ça va?", mServer.getShoutouts().get(0).get("text").getAsString());

		// With the server stopped, the same call must end in SHOUTOUT_FAILED.
		mServer.stop();
		mHost.call("SendShoutout", string(url() + "shoutout"), string("Ana"), string("9"), string("CA"), string("Hello"));
		assertTrue(eventArrived("SHOUTOUT_FAILED"));
	}

	@Test
	public void audibleScanReportsThroughTheDispatcher() throws Exception
	{
		file("assets").mkdirs();
		// The scan needs the .config file in the files directory; with no match, it reports
		// AUDIBLE_SCAN_FAILED with a reason.
		Files.write(file("assets/AudibleMagic.config").toPath(), "updated".getBytes());
		mHost.call("BeginAudibleMagicScan", string("song"), string("pack1"));
		MBProgressHUDActivity2 tScreen = startLoadingScreen();
		assertEquals("Listening", textOf(tScreen));
		assertTrue(eventArrived("AUDIBLE_SCAN"));
		assertEquals("AUDIBLE_SCAN_FAILED/Could not identify", lastEvent());
	}

	@Test
	public void otherContextTypesArePublished()
	{
		// One extension serves several context types: a FileSystemANEContext (after which
		// FileSystemANEExtension.Context is set), the static GalleryBrowse and AgeGate contexts
		// themselves, and null for an unknown type.
		DisneyPhotoFinishANEExtension tExtension = new DisneyPhotoFinishANEExtension();
		assertTrue(tExtension.createContext("FileSystemANE") instanceof FileSystemANEContext);
		assertTrue(FileSystemANEExtension.Context != null);
		assertTrue(tExtension.createContext("GalleryBrowse") == GalleryBrowseExtension.Context);
		assertTrue(tExtension.createContext("AgeGate") == AgeGateExtension.Context);
		assertTrue(GalleryBrowseExtension.Context instanceof GalleryBrowseContext && AgeGateExtension.Context instanceof AgeGateContext);
		assertNull(tExtension.createContext("Nope"));
	}
}
