/*
 * Posts a user shout-out (name, age, state and text) as JSON to a given URL on a background thread
 * and reports the outcome to the AIR side as a status event. The constructor copies the five
 * string arguments, doInBackground walks a small state machine that builds the JSON and then sends
 * it, and onPostExecute dispatches the event name and message gathered there.
 */
package com.solderel.disneyphotofinishane;

import android.os.AsyncTask;
import android.util.Log;

import com.adobe.fre.FREObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String parameters passed to execute are not read; all input comes from the constructor.
 */
public class ShoutOutAsyncTask extends AsyncTask<String, Integer, String>
{
	/***********************************************************************************
	 * ATTRIBUTES
	 ***********************************************************************************/
	//	CLASS STATE
	private enum EState
	{
		STATE_INIT_JSON,
		STATE_SEND_MESSAGE,
		STATE_TERMINATE
	}
	
	//	class attributes
	private String mEventToSend = "";
	private String mEventMessage = "";
	private JSONObject mJsonData = null;
	private String mUrl = null;
	private String mName = null;
	private String mAge = null;
	private String mUSAState = null;
	private String mText = null;
	private EState mState;
	
	//	TAG
	public final static String TAG = "DisneyFinishANE";
	
	/***********************************************************************************
	 * METHODS
	 ***********************************************************************************/
	public ShoutOutAsyncTask(FREObject[] aArgs) throws Exception
	{
		//	Log
		Log.d(TAG, "ENTER ShoutOutAsyncTask()");
		
		//	Parse arguments
		mUrl = aArgs[0].getAsString();
		mName = aArgs[1].getAsString();
		mAge = aArgs[2].getAsString();
		mUSAState = aArgs[3].getAsString();
		mText = aArgs[4].getAsString();
		
		//	Init json string
		mJsonData = new JSONObject();
		
		//	Init state of the machine
		mState = EState.STATE_INIT_JSON;
	}
	
	/**
	 * Returns null for a malformed URL; the send step then fails inside its try block and reports
	 * SHOUTOUT_FAILED.
	 */
	private URL GetURL(final String aUrl)
	{
		URL tResult;
		try
		{
			tResult = new URL(aUrl);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			tResult = null;
		}
		return tResult;
	}

	@Override
	protected String doInBackground(String... arg0)
	{
		//	Set the terminate condition
		boolean aIsTerminate = false;
		
		//	For all other step
		while ((aIsTerminate == false) && (isCancelled() == false))
		{
			//	State machine
			switch (mState)
			{
				case STATE_INIT_JSON:
				{
					//	Log
					Log.d(TAG, "ENTER State STATE_INIT_JSON ");
					
					//	Init json string to send to the server
					mState = EState.STATE_TERMINATE;
					try
					{
						mJsonData.put("name", mName);
						mJsonData.put("age", mAge);
						mJsonData.put("state", mUSAState);
						mJsonData.put("text", mText);
						mState = EState.STATE_SEND_MESSAGE;
					}
					catch (JSONException e)
					{
						// A JSON error produces no event; it ends the background work with an
						// exception.
						throw new RuntimeException(e);
					}	
					break;
				}
				case STATE_SEND_MESSAGE:
				{
					//	Log
					Log.d(TAG, "ENTER State STATE_SEND_MESSAGE ");
					
					//	Send message and wait for the server result
					mState = EState.STATE_TERMINATE;
					
				    //	Convert from String to URL
				    URL tUrl = GetURL(mUrl);
				    
				    //	Analyse and get the result	    
				    HttpURLConnection connection = null;
				    try
				    {
						//Create connection
					    connection = (HttpURLConnection)tUrl.openConnection();
					    connection.setRequestMethod("POST");
					    connection.setRequestProperty("Content-Type", "application/json");
					    // The length is the byte count of the JSON in the platform default
					    // charset, the same bytes written below.
					    connection.setRequestProperty("Content-Length", "" + Integer.toString(mJsonData.toString().getBytes().length));
					    connection.setRequestProperty("Content-Language", "en-US");  
					    connection.setUseCaches(false);
					    connection.setDoInput (true);
					    connection.setDoOutput (true);
			
					    //Send request
					    DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
					    wr.write (mJsonData.toString().getBytes());
					    wr.flush ();
					    wr.close ();
					    Log.d(TAG, "JSON Sended : " + mJsonData.toString());
			
					    //Get Response	
					    InputStream is = connection.getInputStream();
					    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					    String line;
					    StringBuffer response = new StringBuffer(); 
					    // A '\r' follows each line, so a two-line reply "a" and "b" becomes
					    // "a\rb\r".
					    while ((line = rd.readLine()) != null)
					    {
					    	response.append(line);
					    	response.append('\r');
					    }
					    rd.close();
					    
					    //	Return status to the caller
						mEventToSend = "SHOUTOUT_SUCCESS";
						mEventMessage = response.toString();
				    }
				    catch (Exception e)
				    {
				    	mEventToSend = "SHOUTOUT_FAILED";
						mEventMessage = e.toString();
				    	e.printStackTrace();
				    	// Returning here skips STATE_TERMINATE; the finally block still
				    	// disconnects and onPostExecute still sends the failure event.
				    	return null;
				    }
				    finally
				    {
				    	if (connection != null)
				    	{
				    		connection.disconnect();
				    	}
				    }
					break;
				}
				case STATE_TERMINATE:
				{	
					//	Log
					Log.d(TAG, "ENTER State STATE_TERMINATE ");
					
					//	Break the loop to terminate the task
					aIsTerminate = true;
					break;
				}
				default:
				{
					//	Should never happen
					Log.d(TAG, "ERROR - Invalid case");
					break;
				}
			}
		}
		return null;
	}
	
	@Override
    protected void onPostExecute(String result)
	{
         Log.d(TAG, "ShoutOutAsyncTask::onPostExecute()");
         Log.d(TAG, "EVENT TO SEND : " + mEventToSend);
         Log.d(TAG, "MESSAGE TO SEND : " + mEventMessage);
         
         //	Send message to the caller
         DisneyPhotoFinishANEExtension.Context.dispatchStatusEventAsync(mEventToSend, mEventMessage);
         
         super.onPostExecute(result);
    }
	
	@Override
    protected void onProgressUpdate(Integer... timeInMillis)
	{
		Log.d(TAG, "ShoutOutAsyncTask::onProgressUpdate()");
		// Forwards a fixed 0 to the base class whatever value was published.
		int tProgress = timeInMillis[0];
         super.onProgressUpdate(new Integer[] {0});
    }
}
