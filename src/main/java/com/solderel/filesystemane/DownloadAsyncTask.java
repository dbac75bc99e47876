/*
 * Runs off the UI thread to check connectivity and the URL, probes the URL over HTTP and requires
 * a zip content type, then hands the file to the system DownloadManager and polls it to move the
 * progress bar. Failures and cancellation are reported by dispatching PACK_INSTALL_FAILED or
 * PACK_INSTALL_CANCEL through MessageDispatcher. Success is not reported here: the polling loop
 * just ends when the download row disappears or the bar reaches its maximum. The max is set from
 * doInBackground, while progress is set in onProgressUpdate on the UI thread.
 */
package com.solderel.filesystemane;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;

import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadAsyncTask extends AsyncTask<String, Integer, String>
{
	public static final String TAG = "FileSystemANE";
	private Context m_Context = null;
	private ProgressBar m_ProgressBar = null;
	/**
	 * Id returned by enqueue, used to filter the polling query and to remove the download on
	 * cancel.
	 */
	private long m_DownloadID = 0;
	
	//Used when the given timeout is negative
	public static final int CONNECTION_TIMEOUT = 5000; 
	
	private String m_Url = "";
	/**
	 * Connect timeout in milliseconds. The constructor turns any negative value into 5000, and a
	 * value of 0 is kept, which HttpURLConnection treats as no timeout.
	 */
	private int m_Timeout = -1;
	
	public DownloadAsyncTask(Context aContext, ProgressBar aProgressBar, String aUrl, int aTimeout)
	{
		m_Context = aContext;
		m_ProgressBar = aProgressBar;
		m_Url = aUrl;
		m_Timeout = aTimeout;
		
		if (m_Timeout < 0)
		{
			m_Timeout = CONNECTION_TIMEOUT;
		}
		Log.d(TAG, "Download Connection timeout of : " + m_Timeout);
	}
	
	@Override
	protected String doInBackground(String... arg0)
	{
		Log.d(TAG, "DownloadAsyncTask::doInBackground()");
		
		if (!IsOnline())
		{
			ConnectionFail("Download error : No internet connection.");
		}
		else if (m_Url.isEmpty())
		{
			ConnectionFail("Download error : No valid url.");
		}
		else
		{
			Uri tDownloadUri = Uri.parse(m_Url);
			String [] tURLSplit = m_Url.split("/");
			String tFileName = tURLSplit[tURLSplit.length - 1];
			HttpURLConnection tUrlConnection = null;
			
			try 
			{
				URL tUrlToCheck = new URL(m_Url);
				tUrlConnection = (HttpURLConnection) tUrlToCheck.openConnection();
				tUrlConnection.setConnectTimeout(m_Timeout);
				// Reading the content type opens the connection. The response code is only logged;
				// the exact content-type string alone decides whether the download goes ahead.
				String tContentType = tUrlConnection.getContentType();
				Log.d(TAG, "Content type : " + tContentType);
				int tCode = tUrlConnection.getResponseCode();
				Log.d(TAG, "CODE : " + tCode);
				
				if (!tContentType.equals("application/x-zip-compressed"))
				{
					ConnectionFail("Download error : Bad content type.");
					return null;
				}
			}
			catch (Exception tError)
			{
				Log.d(TAG, "DownloadActivity Connection Error : " + tError.getMessage());
				tError.printStackTrace();
				ConnectionFail("Download error : No valid internet connection.");
				return null;
			}
			finally
			{
				// The probe connection is closed on every path, including the early returns above.
				if (tUrlConnection != null)
				{
					Log.d(TAG, "Disconnect");
					tUrlConnection.disconnect();
				}
			}
			
			DownloadManager tDownloadManager = (DownloadManager)m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
			Log.d(TAG, "File to Download in the DownloadManager:(" + tFileName + ")");
			
			DownloadManager.Request tRequest = new DownloadManager.Request(tDownloadUri);
			tRequest.setTitle(tFileName);
			try
			{
				// Saves into the public Downloads folder. An IllegalStateException here ends the
				// task with a failure event before anything is queued.
				tRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tFileName);
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
				ConnectionFail("Download error : Problem with the download.");
				return null;
			}
			
			// Queues the real download. Its completion is seen by DownloadBroadcastReceiver, not
			// by this task.
			m_DownloadID = tDownloadManager.enqueue(tRequest);
			Log.d(TAG, "DownloadInQueue id = " + m_DownloadID);
			
			DownloadManager.Query tQuery = new DownloadManager.Query();
			tQuery.setFilterById(m_DownloadID);
			
			boolean tIsSetMax = false;
			int tBytesTotal = 0;
			
			// Polls about every 10 ms until cancelled or until one of the breaks below.
			while (!isCancelled())
			{
				Cursor tCursor = tDownloadManager.query(tQuery);
				if (!tCursor.moveToFirst())
				{
					// The broadcast receiver has handled and removed the download, and it reports
					// the outcome.
					tCursor.close();
					break;
				}
				int tColumnStatus = tCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				// A failed status or lost connectivity sends a failure event and stops polling,
				// but it does not remove the download.
				if (tCursor.getInt(tColumnStatus) == DownloadManager.STATUS_FAILED || !IsOnline()) 
				{
					Log.d(TAG, "Problem with the download.");
					ConnectionFail("Download error : Problem with the download.");
					tCursor.close();
					break;
				}
				
				if (tIsSetMax == false) 
				{
					int tColumnByteTotalId = tCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
					tBytesTotal = tCursor.getInt(tColumnByteTotalId);
					// -1 means the total size is not known yet, so the loop retries without
					// setting the bar's max.
					if (tBytesTotal == -1) 
					{
						// The size is unknown
						tCursor.close();
						continue;
					}
					// The max is set once, in bytes; with a total of 1048576 the bar later fills
					// at a progress of 1048576.
					m_ProgressBar.setMax(tBytesTotal);
					tIsSetMax = true;
				}
				
				int tColumnByteDownloadedId = tCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				int tBytesDownloaded = tCursor.getInt(tColumnByteDownloadedId);
				int tCurProgress = m_ProgressBar.getProgress();
				int tMaxProgress = m_ProgressBar.getMax();
				// Once the bar is full the loop ends, leaving the completion to the broadcast
				// receiver.
				if (tCurProgress == tMaxProgress) 
				{
					tCursor.close();
					break;
				}
				
				// Only changed byte counts are published, which avoids a UI update on every 10 ms
				// poll.
				if (tBytesDownloaded != tCurProgress) 
				{
					Log.d(TAG, "Download Package = " + tBytesDownloaded  + "/ " + tBytesTotal);
					publishProgress(tBytesDownloaded);
				}
				tCursor.close();
				try
				{
					Thread.sleep(10);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			// The flag is set by onBackPressed or onDestroy. The queued download is removed so it
			// stops, and the cancel event lets the activity close.
			if (isCancelled())
			{
				Log.d(TAG, "User cancel the download.");
				tDownloadManager.remove(m_DownloadID);
				ConnectionCancel("Download error : Download canceled.");
			}
		}
		return null;
	}
	
	private boolean IsOnline()
	{
		ConnectivityManager tConnMgr = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo tNetInfo = tConnMgr.getActiveNetworkInfo();
		// True only when there is an active network and it is connected.
		return (tNetInfo != null && tNetInfo.isConnected());
	}
	
	private void ConnectionFail(String aMessage)
	{
		if (m_Context != null)
		{
			MessageDispatcher.Dispatch(m_Context, MessageDispatcher.EDispatchType.DISPATCH_EVENT, "PACK_INSTALL_FAILED", aMessage);
		}
	}
	
	private void ConnectionCancel(String aMessage)
	{
		if (m_Context != null)
		{
			MessageDispatcher.Dispatch(m_Context, MessageDispatcher.EDispatchType.DISPATCH_EVENT, "PACK_INSTALL_CANCEL", aMessage);
		}
	}
	
    @Override
    protected void onPostExecute(String result) 
    {
    	Log.d(TAG, "DownloadAsyncTask::onPostExecute()");
    	Log.d(TAG, "Download Progress Thread Done!");
    	super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) 
    {
    	Log.d(TAG, "DownloadAsyncTask::onProgressUpdate()");
    	
        // Runs on the UI thread; values[0] is the byte count published from the loop.
        m_ProgressBar.setProgress(values[0]);
        super.onProgressUpdate(0);
    }
}
