/*
 * Handles DownloadManager broadcasts: it reads the download id from the intent, looks up that
 * download's status row and acts on it. A successful download starts an UnzipAsyncTask that
 * extracts into the app's files directory under packs/. A failure maps the reason code to a
 * message, dispatches PACK_INSTALL_FAILED and removes the download. Paused, pending and running
 * states are only logged. Events leave through MessageDispatcher, the channel DownloadActivity
 * listens on. The fields are filled at the start of every onReceive, and the helper methods rely
 * on that.
 */
package com.solderel.filesystemane;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.io.File;

public class DownloadBroadcastReceiver extends BroadcastReceiver
{
	public static final String TAG = "FileSystemANE";
	/**
	 * Folder appended to the files directory path after a separator, so a files path F gives
	 * F/packs/.
	 */
	public static final String INSTALL_DOWNLOAD_PACK_PATH = "packs/";
	
	private DownloadManager mDownloadManager = null;
	private Context mContext = null;
	
    /**
     * DispatchResult maps these values to the event names that are sent.
     */
    private enum EMsgType
    {
        PACK_INSTALL_FAIL,
        PACK_INSTALL_SUCCESS
    }
    
	@Override
	public void onReceive(Context aContext, Intent aIntent) 
	{
		Log.d(TAG, "DownloadBroadcastReceiver::onReceive()");
		// -1 is used when the intent carries no id.
		long tReceiverID = aIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		mContext = aContext;
		mDownloadManager = (DownloadManager)aContext.getSystemService(Context.DOWNLOAD_SERVICE);
		
		DownloadManager.Query tQuery = new DownloadManager.Query();
		tQuery.setFilterById(tReceiverID);
		Cursor tCursor = mDownloadManager.query(tQuery);
		

		// Column indices come from the cursor's columns, so they can be read before checking that
		// a row exists.
		int tColumnStatus = tCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
		int tColumnReason = tCursor.getColumnIndex(DownloadManager.COLUMN_REASON);
		int tColumnPath = tCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
		int tColumnTitle = tCursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
		
		// With no row, for example after DownloadAsyncTask removed a cancelled download, nothing
		// is dispatched and the cursor is simply closed.
		if (tCursor.moveToFirst()) 
		{
			int tStatus = tCursor.getInt(tColumnStatus);
			switch (tStatus) 
			{
				case DownloadManager.STATUS_FAILED:
				{
					Log.d(TAG, "Download (" + tReceiverID + "): STATUS_FAILED");
					StatusFailed(tReceiverID, tCursor.getInt(tColumnReason));
					break;
				}
				case DownloadManager.STATUS_PAUSED:
				{
					Log.d(TAG, "Download (" + tReceiverID + "): STATUS_PAUSED");
					StatusPaused(tReceiverID, tCursor.getInt(tColumnReason));
					break;
				}
				case DownloadManager.STATUS_PENDING:
					Log.d(TAG, "Download (" + tReceiverID + "): STATUS_PENDING");
					break;
				case DownloadManager.STATUS_RUNNING:
					Log.d(TAG, "Download (" + tReceiverID + "): STATUS_RUNNING");
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
				{
					Log.d(TAG, "Download (" + tReceiverID + "): STATUS_SUCCESSFUL");
					
					// The title is the file name DownloadAsyncTask set from the last URL segment;
					// the local filename column gives where the file was saved.
					String tFileName = tCursor.getString(tColumnTitle);
					String tInstallPath = tCursor.getString(tColumnPath);
					
					Log.d(TAG, "Download install Path : " + tInstallPath);
					StatusSuccessful(tReceiverID, tFileName, tInstallPath);
					break;
				}
			}
		}
		tCursor.close();
	}
    
	/**
	 * Extraction runs asynchronously in UnzipAsyncTask. Only an exception thrown while building or
	 * starting that task is caught here, and it removes the download and sends a failure whose
	 * message is the file name.
	 */
	private void StatusSuccessful(long aReceiverId, String aFileName, String aInstallPath)
	{
		//We have a file to install we unzip it in the pack directory
		try
		{
			File tFilePath = mContext.getFilesDir();
			String tRootPath = tFilePath.getPath() + File.separator + INSTALL_DOWNLOAD_PACK_PATH;
			
			UnzipAsyncTask tUnzipTask = new UnzipAsyncTask(mContext, tRootPath, aFileName, aInstallPath);
			tUnzipTask.execute();
		}
		catch (Exception e)
		{
			Log.d(TAG, "Error : " + e.getMessage());
			mDownloadManager.remove(aReceiverId);
			DispatchResult(EMsgType.PACK_INSTALL_FAIL, aFileName);
		}
	}
	
    private void DispatchResult(EMsgType aEventToSend, String aMessage)
    {
        String tEventToSend = "";
        switch(aEventToSend)
        {
            case PACK_INSTALL_FAIL:
            {
                tEventToSend = "PACK_INSTALL_FAILED";
                break;
            }
            case PACK_INSTALL_SUCCESS:
            {
                tEventToSend = "PACK_INSTALL_COMPLETE";
                break;
            }
        }
        // DownloadActivity closes at once on any event other than PACK_INSTALL_COMPLETE.
        MessageDispatcher.Dispatch(mContext, MessageDispatcher.EDispatchType.DISPATCH_EVENT, tEventToSend, aMessage);
    }
    
	/**
	 * Each known reason code gets its own message; any other value becomes ERROR_UNKNOWN, with the
	 * raw number kept only in the log.
	 */
	private void StatusFailed(long aReceiverID, int aReasonID)
	{
		switch (aReasonID)
		{
			case DownloadManager.ERROR_CANNOT_RESUME:
				Log.d(TAG, "Download Error(" + aReceiverID + "): ERROR_CANNOT_RESUME (" + aReasonID + ")");
				DispatchResult(EMsgType.PACK_INSTALL_FAIL, "Download error : ERROR_CANNOT_RESUME");
				break;
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				Log.d(TAG, "Download Error(" + aReceiverID + "): ERROR_DEVICE_NOT_FOUND (" + aReasonID + ")");
				DispatchResult(EMsgType.PACK_INSTALL_FAIL, "Download error : ERROR_DEVICE_NOT_FOUND");
				break;
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				Log.d(TAG, "Download Error(" + aReceiverID + "): ERROR_FILE_ALREADY_EXISTS (" + aReasonID + ")");
				DispatchResult(EMsgType.PACK_INSTALL_FAIL, "Download error : ERROR_FILE_ALREADY_EXISTS");
				break;
			case DownloadManager.ERROR_FILE_ERROR:
				Log.d(TAG, "Download Error(" + aReceiverID + "): ERROR_FILE_ERROR (" + aReasonID + ")");
				DispatchResult(EMsgType.PACK_INSTALL_FAIL, "Download error : ERROR_FILE_ERROR");
				break;
			case DownloadManager.ERROR_HTTP_DATA_ERROR:
				Log.d(TAG, "Download Error(" + aReceiverID + "): ERROR_HTTP_DATA_ERROR (" + aReasonID + ")");
				DispatchResult(EMsgType.PACK_INSTALL_FAIL, "Download error : ERROR_HTTP_DATA_ERROR");
				break;
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
				Log.d(TAG, "Download Error(" + aReceiverID + "): ERROR_INSUFFICIENT_SPACE (" + aReasonID + ")");
				DispatchResult(EMsgType.PACK_INSTALL_FAIL, "Download error : ERROR_INSUFFICIENT_SPACE");
				break;
			case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
				Log.d(TAG, "Download Error(" + aReceiverID + "): ERROR_TOO_MANY_REDIRECTS (" + aReasonID + ")");
				DispatchResult(EMsgType.PACK_INSTALL_FAIL, "Download error : ERROR_TOO_MANY_REDIRECTS");
				break;
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
				Log.d(TAG, "Download Error(" + aReceiverID + "): ERROR_UNHANDLED_HTTP_CODE (" + aReasonID + ")");
				DispatchResult(EMsgType.PACK_INSTALL_FAIL, "Download error : ERROR_UNHANDLED_HTTP_CODE");
				break;
			default:
				Log.d(TAG, "Download Error(" + aReceiverID + "): ERROR_UNKNOWN (" + aReasonID + ")");
				DispatchResult(EMsgType.PACK_INSTALL_FAIL, "Download error : ERROR_UNKNOWN");
				break;
		}
		// Removed after dispatching, for every reason, so a DownloadAsyncTask still polling then
		// finds no row and leaves its loop.
		mDownloadManager.remove(aReceiverID);
	}
	
	/**
	 * A pause is only logged. Nothing is dispatched and the download is not removed, so the
	 * activity keeps waiting.
	 */
	private void StatusPaused(long aReceiverID, int aReasonID)
	{
		switch (aReasonID)
		{
			case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
				Log.d(TAG, "Download Paused(" + aReceiverID + "): PAUSED_WAITING_FOR_NETWORK (" + aReasonID + ")");
				break;
			case DownloadManager.PAUSED_WAITING_TO_RETRY:
				Log.d(TAG, "Download Paused(" + aReceiverID + "): PAUSED_WAITING_TO_RETRY (" + aReasonID + ")");
				break;
			case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
				Log.d(TAG, "Download Paused(" + aReceiverID + "): PAUSED_QUEUED_FOR_WIFI (" + aReasonID + ")");
				break;
			default:
				Log.d(TAG, "Download Paused(" + aReceiverID + "): PAUSED_UNKNOWN (" + aReasonID + ")");
				break;
		}
	}
}
