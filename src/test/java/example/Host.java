/*
 * The constructor mounts external storage, registers MediaScanner under the media store authority,
 * builds an AppEntry activity and then initializes the extension. It then creates the context and
 * attaches the activity and a status listener. call dispatches to the context's functions by name.
 * Callers drive time themselves through runUntil, and through playDownload, which fetches a queued
 * request over real HTTP, sets its sizes and status on Robolectric's shadow request, and
 * broadcasts completion so the app's receiver reacts as on a device.
 */
package example;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the AIR runtime's part under Robolectric: one extension, one context, its status events;
 * and the device's: its media store scans capture files, its download manager fetches the
 * requests queued with it.
 */
public class Host
{
	/**
	 * Synchronized because status events can arrive from background threads; readers lock it while
	 * iterating.
	 */
	public final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	public final Activity mActivity;
	public final FREExtension mExtension;
	public final FREContext mContext;
	/**
	 * Index of the next request to play; requests are played in enqueue order, once each.
	 */
	private long mDownloaded = 0;

	public Host(FREExtension aExtension, String aContextType)
	{
		// Storage and the media provider are set up before the activity and extension exist, so
		// anything they do at start sees them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		mActivity = Robolectric.buildActivity(AppEntry.class).setup().get();
		mExtension = aExtension;
		mExtension.initialize();
		mContext = mExtension.createContext(aContextType);
		mContext.setActivity(mActivity);
		// Each event is stored as "code/level", for example "Invalid arguments.../FATAL".
		mContext.setStatusEventListener((aContext, aCode, aLevel) -> mEvents.add(aCode + "/" + aLevel));
	}

	public FREObject call(String aName, FREObject... aArgs)
	{
		return mContext.getFunctions().get(aName).call(mContext, aArgs);
	}

	/** Runs the main looper until aDone holds or aMillis have passed, letting background work end. */
	public boolean runUntil(java.util.function.BooleanSupplier aDone, long aMillis) throws InterruptedException
	{
		long tEnd = System.currentTimeMillis() + aMillis;
		// A do-while, so even a wait of 0 ms idles the looper and checks aDone once.
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (aDone.getAsBoolean())
			{
				return true;
			}
			Thread.sleep(20);
		}
		while (System.currentTimeMillis() < tEnd);
		return false;
	}

	/**
	 * The download manager's part: fetches the next queued request over HTTP into its
	 * destination, then broadcasts its completion. Answers whether there was one.
	 */
	public boolean playDownload()
	{
		ShadowDownloadManager tManager = shadowOf((DownloadManager)mActivity.getSystemService(Context.DOWNLOAD_SERVICE));
		// No request has been queued since the last one played.
		if (tManager.getRequestCount() <= mDownloaded)
		{
			return false;
		}
		// The index advances before fetching, so a failed request is not tried again.
		ShadowDownloadManager.ShadowRequest tRequest = shadowOf(tManager.getRequest(mDownloaded++));
		File tTarget = new File(tRequest.getDestination().getPath());
		// The destination's folder may not exist yet, and the copy would fail without it.
		tTarget.getParentFile().mkdirs();
		try (InputStream tIn = new URL(tRequest.getUri().toString()).openStream())
		{
			Files.copy(tIn, tTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Total and received sizes are both set to the file's length, marking the download
			// complete.
			tRequest.setTotalSize(tTarget.length());
			tRequest.setBytesSoFar(tTarget.length());
			tRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		}
		catch (IOException tError)
		{
			// Any I/O error while opening or copying marks the request failed; completion is still
			// broadcast below.
			tRequest.setStatus(DownloadManager.STATUS_FAILED);
		}
		// Sent on success and on failure, carrying the request's id so the receiver can query its
		// status.
		mActivity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, tRequest.getId()));
		return true;
	}

	/**
	 * Robolectric's download manager, answering the downloaded file's path and the sizes as a
	 * device does: the total size is unknown (-1) until the download has started.
	 */
	@Implements(DownloadManager.class)
	public static class DownloadManagerWithFiles extends ShadowDownloadManager
	{
		@Implementation
		@Override
		protected long enqueue(DownloadManager.Request aRequest)
		{
			// Set before enqueueing so a query made before playDownload reports the size as
			// unknown.
			shadowOf(aRequest).setTotalSize(-1);
			return super.enqueue(aRequest);
		}

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query aQuery)
		{
			return new CursorWrapper(super.query(aQuery))
			{
				@Override
				public String getString(int aColumn)
				{
					return aColumn == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME) ? Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath() : super.getString(aColumn);
				}

				@Override
				public int getInt(int aColumn)
				{
					// Every int column except status is read as a long and narrowed to int.
					return aColumn == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(aColumn) : (int)getLong(aColumn);
				}
			};
		}
	}

	/** The device's media store, as far as the capture intent needs it: it scans the capture file. */
	public static class MediaScanner extends ContentProvider
	{
		@Override
		public Bundle call(String aMethod, String aPath, Bundle aExtras)
		{
			// Answers every call, whatever the method, with a file Uri for the given path under
			// EXTRA_STREAM.
			Bundle tOut = new Bundle();
			tOut.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(aPath)));
			return tOut;
		}

		@Override public boolean onCreate() { return true; }
		/**
		 * All other provider operations do nothing and answer null or 0.
		 */
		@Override public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArgs, String aOrder) { return null; }
		@Override public String getType(Uri aUri) { return null; }
		@Override public Uri insert(Uri aUri, ContentValues aValues) { return null; }
		@Override public int delete(Uri aUri, String aSelection, String[] aArgs) { return 0; }
		@Override public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArgs) { return 0; }
	}
}
