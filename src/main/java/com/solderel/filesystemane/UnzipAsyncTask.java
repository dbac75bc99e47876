/*
 * Carries the zip path, target folder and file name from construction to the background unzip,
 * then to the event sent on the UI thread; like any AsyncTask, an instance can be executed only
 * once.
 */
package com.solderel.filesystemane;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Unzips a downloaded pack into the packs folder off the UI thread, then reports
 * PACK_INSTALL_COMPLETE, or PACK_INSTALL_FAILED when the zip cannot be read, through the
 * MessageDispatcher.
 */
public class UnzipAsyncTask extends AsyncTask<Void, Void, Boolean>
{
	public static final String TAG = "FileSystemANE";

	private Context mContext;
	private String mRootPath;
	private String mFileName;
	private String mZipPath;

	public UnzipAsyncTask(Context aContext, String aRootPath, String aFileName, String aZipPath)
	{
		mContext = aContext;
		mRootPath = aRootPath;
		mFileName = aFileName;
		mZipPath = aZipPath;
	}

	@Override
	protected Boolean doInBackground(Void... aParams)
	{
		Log.d(TAG, "UnzipAsyncTask::doInBackground(" + mZipPath + " -> " + mRootPath + ")");
		try
		{
			// An empty prefix matches every entry, so the whole zip is written under mRootPath
			// with each entry's path kept.
			new ZipUtil(mZipPath).Extract("", mRootPath);
			return true;
		}
		catch (Exception tError)
		{
			// Any failure lands here, a write error as well as an unreadable zip, and the false
			// result selects PACK_INSTALL_FAILED.
			Log.d(TAG, "Unzip error : " + tError.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean aInstalled)
	{
		// Runs on the UI thread once doInBackground returns; the event code carries the outcome
		// and mFileName goes along with it, so listeners can tell packs apart.
		MessageDispatcher.Dispatch(mContext, MessageDispatcher.EDispatchType.DISPATCH_EVENT, aInstalled ? "PACK_INSTALL_COMPLETE" : "PACK_INSTALL_FAILED", mFileName);
	}
}
