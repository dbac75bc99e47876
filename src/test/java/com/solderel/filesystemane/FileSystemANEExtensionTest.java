/*
 * Drives the file-system extension through a host that invokes its functions by name, then checks
 * the results against real files in Robolectric's sandboxed storage. Pack lookups and path
 * adjustment are tested by creating directories one at a time and watching which location wins.
 * The download tests serve a temporary folder over a local StubServer. They start the download
 * activity the extension asks for, then wait on the host until the download finishes, is removed
 * or fails. mServer is the only state shared with teardown, which stops it after each test that
 * started one.
 */
package com.solderel.filesystemane;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.TextView;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import example.Host;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileSystemANEExtensionTest
{
	/**
	 * A fresh host and extension per test, since JUnit builds a new instance for every test
	 * method.
	 */
	private final Host mHost = new Host(new FileSystemANEExtension(), "");
	private StubServer mServer;

	/**
	 * Runs after every test, including ones that never started a server, hence the null check.
	 */
	@After
	public void stopServer()
	{
		if (mServer != null)
		{
			mServer.stop();
		}
	}

	/**
	 * Wraps a single string argument and reads the result back as a string, so it suits only
	 * functions that return strings.
	 */
	private String call(String aFunction, String aArg) throws Exception
	{
		return mHost.call(aFunction, FREObject.newObject(aArg)).getAsString();
	}

	@Test
	public void availableSpaceIsWholeMegabytes() throws Exception
	{
		// Registers 3000 available blocks for the external storage directory; the expected value
		// assumes 4096-byte blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 3000, 3000);
		// 3000 * 4096 = 12288000 bytes, / 1024 = 12000 KB, / 1024 = 11.72, truncated by integer
		// division to 11 whole megabytes.
		assertEquals(3000L * 4096 / 1024 / 1024, mHost.call("AvailableSpace").getAsInt());
	}

	@Test
	public void packPathsAreLookedUpInOrder() throws Exception
	{
		File tFiles = mHost.mActivity.getFilesDir();
		// With none of the candidate directories present, the lookup returns an empty string.
		assertEquals("", call("GetLowResPathForPackage", "p1"));
		File tBundled = new File(tFiles, "cache/assets/assets/img/packs/p1/lowres");
		tBundled.mkdirs();
		// The bundled location is reported with an extra separator prepended to its absolute path.
		assertEquals(File.separator + tBundled.getPath(), call("GetLowResPathForPackage", "p1"));
		File tAlternate = new File(tFiles, "assets/img/packs/p1/lowres");
		tAlternate.mkdirs();
		// Once the directory under files/assets exists, it takes precedence over the bundled one.
		assertEquals(tAlternate.getPath(), call("GetLowResPathForPackage", "p1"));
		File tDownloaded = new File(tFiles, "packs/p1/highres");
		tDownloaded.mkdirs();
		// A downloaded pack under files/packs is found for the high-res query.
		assertEquals(tDownloaded.getPath(), call("GetHighResPathForPackage", "p1"));
		// The downloaded pack has only a highres folder, so the low-res lookup still falls back to
		// the files/assets location.
		assertEquals(tAlternate.getPath(), call("GetLowResPathForPackage", "p1"));
	}

	@Test
	public void adjustPathPrefersTheUpdatedFile() throws Exception
	{
		// With no copy under the files directory, the relative path comes back unchanged.
		assertEquals("img/a.png", call("AdjustPath", "img/a.png"));
		File tUpdated = new File(mHost.mActivity.getFilesDir(), "img/a.png");
		tUpdated.getParentFile().mkdirs();
		tUpdated.createNewFile();
		// Once an updated file exists at the same relative path under the files directory, its
		// absolute path is returned instead.
		assertEquals(tUpdated.getPath(), call("AdjustPath", "img/a.png"));
	}

	@Test
	public void currencyFollowsTheDefaultLocale() throws Exception
	{
		// Changes the JVM-wide default locale; the expected code follows from France using the
		// euro.
		Locale.setDefault(Locale.FRANCE);
		assertEquals("EUR", mHost.call("GetCurrentCurrencyCode").getAsString());
		// Compares against the JDK's own symbol rather than a literal, since the symbol text
		// depends on the locale data in use.
		assertEquals(Currency.getInstance(Locale.FRANCE).getSymbol(), mHost.call("GetCurrentCurrencySymbol").getAsString());
	}

	@Test
	public void savedImagesTakeTheNextFreeSlot() throws Exception
	{
		// A 4x2 bitmap filled with one pixel value; its content does not matter, only the files
		// written do.
		FREBitmapData tImage = FREBitmapData.newBitmapData(4, 2, false, new Byte[] { 1, 2, 3, (byte)0xFF });
		assertEquals(0, mHost.call("SaveImageToCameraRoll", tImage).getAsInt());
		assertEquals(0, mHost.call("SaveImageToCameraRoll", tImage).getAsInt());
		File tAlbum = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snapshot Album");
		String[] tNames = tAlbum.list();
		Arrays.sort(tNames);
		// Two saves give consecutive four-digit numbers in the album, so the second save did not
		// overwrite the first picture.
		assertEquals("[picture0000.jpg, picture0001.jpg]", Arrays.toString(tNames));

		// Each save closes its file.
		int tOpenFiles = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
		{
			assertEquals(0, mHost.call("SaveImageToCameraRoll", tImage).getAsInt());
		}
		// Allows slack of ten descriptors for unrelated activity; a leak of one per save would add
		// twenty.
		assertTrue(new File("/proc/self/fd").list().length < tOpenFiles + 10);
	}

	/**
	 * Starts a download the way the host would: the extension only requests DownloadActivity, so
	 * the test builds and resumes it from the recorded intent.
	 */
	private DownloadActivity startDownload(String aUrl) throws Exception
	{
		mHost.call("DownloadPackageAtURL", FREObject.newObject(aUrl));
		Intent tIntent = shadowOf(mHost.mActivity).getNextStartedActivity();
		DownloadActivity tActivity = Robolectric.buildActivity(DownloadActivity.class, tIntent).setup().get();
		assertEquals("Downloading", textOf(tActivity));
		return tActivity;
	}

	private static String textOf(DownloadActivity aActivity)
	{
		// Looks the view up by name at run time, so the test needs no compiled reference to the
		// id.
		return ((TextView)aActivity.findViewById(aActivity.getResources().getIdentifier("TextViewDownload", "id", aActivity.getPackageName()))).getText().toString();
	}

	/**
	 * Serves a fresh temporary folder holding pack1.zip, a valid archive with one file under
	 * pack1/lowres, and pack2.txt, which is not an archive.
	 */
	private File servedFolder() throws Exception
	{
		File tFolder = Files.createTempDirectory("packs").toFile();
		try (ZipOutputStream tZip = new ZipOutputStream(new FileOutputStream(new File(tFolder, "pack1.zip"))))
		{
			tZip.putNextEntry(new ZipEntry("pack1/lowres/a.png"));
			tZip.write(new byte[] { 1, 2, 3 });
		}
		Files.write(new File(tFolder, "pack2.txt").toPath(), new byte[] { 1 });
		// Stored in the field so teardown stops it; the tests read the bound port back with
		// getPort.
		mServer = new StubServer(0, tFolder);
		return tFolder;
	}

	@Test
	public void downloadedPackIsInstalled() throws Exception
	{
		servedFolder();
		String tUrl = "http://127.0.0.1:" + mServer.getPort() + "/pack1.zip";
		DownloadActivity tActivity = startDownload(tUrl);

		// Waits up to 5000 ms each for the host to play the download and for the activity to show
		// Done.
		assertTrue(mHost.runUntil(mHost::playDownload, 5000));
		assertTrue(mHost.runUntil(() -> textOf(tActivity).equals("Done"), 5000));
		// The extracted pack is now found under files/packs.
		assertEquals(new File(mHost.mActivity.getFilesDir(), "packs/pack1/lowres").getPath(), call("GetLowResPathForPackage", "pack1"));
		assertTrue(new File(mHost.mActivity.getFilesDir(), "packs/pack1/lowres/a.png").isFile());
		assertTrue(mHost.runUntil(tActivity::isFinishing, 5000));
	}

	@Test
	public void downloadRemovedFromTheManagerEndsTheTask() throws Exception
	{
		servedFolder();
		DownloadActivity tActivity = startDownload("http://127.0.0.1:" + mServer.getPort() + "/pack1.zip");
		DownloadManager tManager = (DownloadManager)mHost.mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		// The request must be queued before it can be removed.
		assertTrue(mHost.runUntil(() -> shadowOf(tManager).getRequestCount() == 1, 5000));
		tManager.remove(shadowOf(shadowOf(tManager).getRequest(0)).getId());
		// Reads the activity's private task by field name, so renaming that field breaks this
		// test.
		AsyncTask<?, ?, ?> tTask = ReflectionHelpers.getField(tActivity, "mDownloadAsyncTask");
		assertTrue(mHost.runUntil(() -> tTask.getStatus() == AsyncTask.Status.FINISHED, 5000));
		// A task that threw would end as cancelled.
		assertFalse(tTask.isCancelled());
	}

	@Test
	public void wrongContentTypeOrNoServerFails() throws Exception
	{
		servedFolder();
		// pack2.txt is not a zip, so the activity finishes without installing anything.
		DownloadActivity tActivity = startDownload("http://127.0.0.1:" + mServer.getPort() + "/pack2.txt");
		assertTrue(mHost.runUntil(tActivity::isFinishing, 5000));

		mServer.stop();
		// Reuses the stopped server's port, so the connection is refused.
		tActivity = startDownload("http://127.0.0.1:" + mServer.getPort() + "/pack1.zip");
		assertTrue(mHost.runUntil(tActivity::isFinishing, 5000));
		// A count of zero shows that neither failing URL reached the download manager.
		assertEquals(0, shadowOf((DownloadManager)mHost.mActivity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
	}
}
