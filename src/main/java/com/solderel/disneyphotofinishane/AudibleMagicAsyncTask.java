/*
 * Runs one identification request on a background thread against a native engine and media handle
 * created by the caller, and reports the outcome as an AUDIBLE_SCAN_COMPLETE or
 * AUDIBLE_SCAN_FAILED event through MessageDispatcher. The caller passes two strings to execute:
 * the expected identifier first and the pack identifier second. doInBackground turns the response
 * handle into a status check, an XML read and a string comparison, then releases the handle. The
 * task's result is always null, and the UI-thread hooks only log and defer to AsyncTask.
 */
package com.solderel.disneyphotofinishane;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AudibleMagic.MFMediaIDJNI.MFMediaIDJNI;
import com.solderel.filesystemane.MessageDispatcher;

public class AudibleMagicAsyncTask extends AsyncTask<String, Integer, String>
{
	public static final String TAG = "DisneyFinishANE";
	
	/**
	 * Handle from the context's MediaIDCreate call, passed in as given; it can be 0 when that call
	 * threw.
	 */
	private long mMediaID = 0;
	private MFMediaIDJNI mAudibleMedia = null;
	private Context mContext = null;
	
	/**
	 * Only stores its inputs; no native call is made until execute starts doInBackground.
	 */
	public AudibleMagicAsyncTask(Context aContext, MFMediaIDJNI aAudibleMedia, long aMediaID)
	{
		Log.d(TAG, "ENTER AudibleMagicAsyncTask()");
		
		this.mContext = aContext;
		this.mAudibleMedia = aAudibleMedia;
		this.mMediaID = aMediaID;
	}
    
    @Override
    protected String doInBackground(String... arg0) 
    {
        Log.d(TAG, "----------------------------");
        Log.d(TAG, "--------  AUDIBLE MAGIC Identify Now ---------");
        Log.d(TAG,"---------  PRE QUERY ");
        
        long tResponse = 0;
    	// Needs at least two arguments, in the order the context passes them (expected ID, then
    	// pack ID). Fewer throws before the native call is reached.
    	String tAudibleID = arg0[0];
    	String tPackID = arg0[1];

        try
        {
        	// Runs on the AsyncTask worker thread. The returned value is a response handle that
        	// the Response* calls below read and finally release.
        	tResponse = mAudibleMedia.IdentifyNow(mMediaID);
        }
        catch (Exception tError)
        {
            Log.d(TAG,"---------  IMMEDIATE FAILURE ");
            Log.d(TAG, "Error from IdentifyNow: " + tError.getMessage());
            tError.printStackTrace();
            
            Log.d(TAG,"--------- SEND FAIL RESPONSE ");
            
            // Fixed message for an exception thrown by the native call itself, as opposed to the
            // "Could not identify" outcomes below.
            MessageDispatcher.Dispatch(this.mContext, MessageDispatcher.EDispatchType.DISPATCH_EVENT, "AUDIBLE_SCAN_FAILED", "Immediate failure");
            mAudibleMedia.ResponseDestroy(tResponse);
            return null;
        }

        Log.d(TAG, "----------------------------");
        Log.d(TAG, "--------  AUDIBLE MAGIC audible_processResponse ---------");

        // A zero handle means there was no response. A nonzero handle is released below, after
        // every read from it. An ID status other than 2 is reported as a failure to identify.
        if (tResponse != 0)
        {
            Log.d(TAG,"---------  PROCESS ");

            // Status 2: an ID was found
            if (mAudibleMedia.ResponseGetIDStatus(tResponse) == 2)
            {
                Log.d(TAG,"---------  RESPONSE FOUND");
                
                try
                {
                	// Get the raw XML response
                    String tXmlResponse = mAudibleMedia.ResponseGetAsString(tResponse);

                    Log.d(TAG, "----------------------------");
                    Log.d(TAG, "--------  AUDIBLE MAGIC parseAndDisplayResponse ---------");

                    Log.d(TAG, "--------- RAW BEGINS");
                    Log.d(TAG, tXmlResponse);
                    Log.d(TAG, "--------- RAW ENDS");

                    String tScannedItem = "";

                    // This extension only needs to check for false positives where the scanned file does not match
                    // the expected scan for the specified ID

                    Log.d(TAG, "----------------------------");
                    Log.d(TAG, "--------  AUDIBLE MAGIC audible_completeActivityAndRespond ---------");

                    // Equal strings send the pack ID as the event message. Otherwise both values
                    // go into the failure text. For example, expected "A1" against scanned "B2"
                    // gives "File Mismatch. Expected: A1  -- Received: B2".
                    if (tAudibleID.equals(tScannedItem))
                    {
                        Log.d(TAG, "------- SENDING MESSAGE ");
                        
                        MessageDispatcher.Dispatch(this.mContext, MessageDispatcher.EDispatchType.DISPATCH_EVENT, "AUDIBLE_SCAN_COMPLETE", tPackID);
                    }
                    else
                    {
                        Log.d(TAG, "------- INCORRECT PACK ID ");

                        // mismatch pack scanned
                        
                        String tErrorMessage = "File Mismatch. Expected: " + tAudibleID + "  -- Received: " + tScannedItem;
                        
                        MessageDispatcher.Dispatch(this.mContext, MessageDispatcher.EDispatchType.DISPATCH_EVENT, "AUDIBLE_SCAN_FAILED", tErrorMessage);
                    }
                }
                catch (Exception tError)
                {
                	// Any exception from reading the XML or from dispatching falls here and is
                	// reported with the same message as a non-matching status.
                	MessageDispatcher.Dispatch(this.mContext, MessageDispatcher.EDispatchType.DISPATCH_EVENT, "AUDIBLE_SCAN_FAILED", "Could not identify");
                }
            }
            else
            {
                MessageDispatcher.Dispatch(this.mContext, MessageDispatcher.EDispatchType.DISPATCH_EVENT, "AUDIBLE_SCAN_FAILED", "Could not identify");
            }

            // Placed after both status branches, so the handle is released whether or not an ID
            // was found, and only after every read from it has finished.
            mAudibleMedia.ResponseDestroy(tResponse);
        }
        else
        {
            Log.d(TAG, "No ID Found");
            
            MessageDispatcher.Dispatch(this.mContext, MessageDispatcher.EDispatchType.DISPATCH_EVENT, "AUDIBLE_SCAN_FAILED", "Could not identify");
        }

        // The result is unused: onPostExecute only logs it.
        return null;
    }
    
    //
	//+ onPostExecute()
    //
	protected void onPostExecute(String result)
	{
		// Runs on the UI thread after doInBackground returns. Every event has already been
		// dispatched by then.
		Log.d(TAG, "AudibleMagicAsyncTask::onPostExecute()");
		super.onPostExecute(result);
	}
	
	//
    //+ onProgressUpdate()
    //
	protected void onProgressUpdate (Integer... values)
	{
		// Only logs and hands a fixed one-element array to the superclass.
		Log.d(TAG, "AudibleMagicAsyncTask::onProgressUpdate()");
		super.onProgressUpdate(new Integer[] {0});
	}
}
