/*
 * Shows a download screen with a status text and a progress bar, starts a DownloadAsyncTask for
 * the URL passed in the launching intent, and closes itself once an outcome arrives as a
 * broadcast. Results come back through a receiver registered for "MessageDispatcher.Event"
 * intents. A PACK_INSTALL_COMPLETE event shows "Done" and finishes the activity after DONE_DELAY;
 * any other event finishes it at once. Back presses ask the task to stop. onDestroy unregisters
 * the receiver and cancels the task, so neither outlives the activity.
 */
package com.solderel.filesystemane;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadActivity extends Activity 
{
	public static final String TAG = "FileSystemANE";

	public static final int MSG_HIDE = 1000;
	/**
	 * Delay in milliseconds before closing after success; 2000 is logged as "2 sec" through
	 * DONE_DELAY / 1000.
	 */
	public static final long DONE_DELAY = 2000;
	
	private BroadcastReceiver mReceiver = null;
	private TextView mTextView = null;
	private ProgressBar mProgressBar = null;
	/**
	 * Holds this from onCreate until onDestroy clears it, so a delayed close that fires after
	 * destruction does nothing.
	 */
	private Activity mMyActivity = null;
	
	private DownloadAsyncTask mDownloadAsyncTask = null; 
	
	@Override
	protected void onCreate(Bundle aSavedInstanceState) 
	{
		super.onCreate(aSavedInstanceState);
		Log.d(TAG, "DownloadActivity::onCreate(" + aSavedInstanceState + ")");
		
		mMyActivity = this;
		
		// Resource ids are looked up by name through the extension context, and the layout must be
		// set before findViewById can find the two views.
		int tViewId = FileSystemANEExtension.Context.getResourceId("layout.activity_download");
		int tTextId = FileSystemANEExtension.Context.getResourceId("id.TextViewDownload");
		int tProgressId = FileSystemANEExtension.Context.getResourceId("id.DownloadProgressBar");
		
		setContentView(tViewId);
		
		mTextView = (TextView)findViewById(tTextId);
		mTextView.setText("Downloading");
		
		mProgressBar = (ProgressBar)findViewById(tProgressId);
		
		// Create and register a broadcast receiver to receive events from the MessageDispatcher
		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context aContext, Intent aIntent) 
			{
				// The first dispatched parameter is taken as the event name.
				String tEvtName = (String) MessageDispatcher.GetParamList(aIntent).get(0);
				
				if(tEvtName.equals("PACK_INSTALL_COMPLETE"))
				{
					mTextView.setText("Done");
					
					Log.d(TAG, "Receive broadcast - Close the download activity in " + (DONE_DELAY / 1000) + " sec");
					Timer tTimer = new Timer();
					tTimer.schedule(new TimerTask() {
						@Override
						public void run() 
						{
							// Cancelling the timer inside its own single run lets the timer thread
							// end.
							tTimer.cancel();
							if (mMyActivity != null) 
							{
								Hide();
							}
						}
					}, DONE_DELAY);
				}
				else
				{
					// Any other event, such as PACK_INSTALL_FAILED or PACK_INSTALL_CANCEL, closes
					// the screen without delay.
					Hide();
				}
			}
		};
		IntentFilter filter = new IntentFilter("MessageDispatcher.Event");
		registerReceiver(mReceiver, filter);
		
		String tURL = getIntent().getExtras().getString("com.solderel.filesystemane.URL");
		// -1 stays when the meta-data can't be read, and the task then replaces any negative value
		// with its 5000 ms default.
		int tConnectionTimeout = -1;
		
		try
		{
			ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// The manifest value is in seconds and is converted to milliseconds, so 10 becomes
			// 10000.
			tConnectionTimeout = app.metaData.getInt("DownloadConnectionTimeout") * 1000;
		}
		catch (PackageManager.NameNotFoundException tError)
		{
			Log.d(TAG, "ERROR - Can't get meta-data in the manifest.");
			tError.printStackTrace();
		}
		
		mDownloadAsyncTask = new DownloadAsyncTask(this, mProgressBar, tURL, tConnectionTimeout);
		mDownloadAsyncTask.execute();
	}
	
	public void Hide() 
	{
		Log.d(TAG, "DownloadActivity::Hide()");
		
		if (mMyActivity != null) 
		{
			Log.d(TAG, "DownloadActivity::Hide - Finish the activity");
			mMyActivity.finish();
		}
		else
		{
			Log.d(TAG, "DownloadActivity::Hide - Activity is null");
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// super is not called, so back does not close the screen directly: cancel(false) only
		// flags the task, whose loop removes the download and sends PACK_INSTALL_CANCEL, and that
		// event then reaches Hide.
		if (mDownloadAsyncTask != null)
		{
			mDownloadAsyncTask.cancel(false);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		if (mReceiver != null) 
		{
			unregisterReceiver(mReceiver);
		}
		
		// cancel(true) may also interrupt the worker thread, because the screen is going away.
		if (mMyActivity != null && mMyActivity == this)
		{
			if (mDownloadAsyncTask != null)
			{
				mDownloadAsyncTask.cancel(true);
			}
			mMyActivity = null;
		}
		super.onDestroy();
	}
}
