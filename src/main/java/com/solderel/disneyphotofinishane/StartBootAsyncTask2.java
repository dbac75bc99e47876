/*
 * Runs an update bootstrap on an AsyncTask background thread as a state machine. It prepares the
 * app's internal files directory and asks a server for a last-updated date, then compares it with
 * the date saved in preferences. When they differ it fetches a file manifest, downloads each
 * listed file whose size or MD5 differs from the copy on the device, and saves the new date. Work
 * that must touch the Activity or preferences runs on the UI thread: SendCommandAndWait posts a
 * command code through publishProgress and blocks until onProgressUpdate has run it and set a
 * volatile flag, with results passed back through shared fields such as mInstallPath, mCurFile,
 * the streams and mException. Every path ends in Terminate, which records an event name and
 * message for onPostExecute to dispatch, while loading text goes separately to the caller's
 * Messenger.
 */
package com.solderel.disneyphotofinishane;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.solderel.filesystemane.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StartBootAsyncTask2 extends AsyncTask<String, Integer, String>
{
	/**
	 * Picks the starting state. A full run (aIsCheckUpdates false) starts at STATE_CLEAN. A
	 * check-only run (true, aIsUpdates false) goes straight to asking the server for its date. An
	 * update run (both true) skips the check and later saves aDate once files are fetched.
	 */
	public StartBootAsyncTask2(Messenger aMessenger, int aConnectionTimeout, int aReadTimeout, String aDate, boolean aIsCheckUpdates, boolean aIsUpdates)
	{
		super();		
		
		Log.d(TAG, "StartBootAsyncTask::Ctor");
		Log.d(TAG2, "StartBootAsyncTask::Ctor");

		mState = EState.STATE_CLEAN;
		mJSonBuffer = new StringBuffer();
		
		mMessenger = aMessenger;		
		mBootConnectionTimeout = aConnectionTimeout;
		mBootReadTimeout = aReadTimeout;
		mIsCheckUpdates = aIsCheckUpdates;
		mIsUpdates = aIsUpdates;
		mUpdateDate = aDate;
		
		if(mIsCheckUpdates)
		{
			if(mIsUpdates)
				mState = EState.STATE_INIT_UPDATE;
			else
				mState = EState.STATE_INIT_LAST_UPDATED;
		}
	}
	
	/**
	 * Expects at least four arguments: the CMS base URL, platform, device and retina value.
	 * Endpoint names are appended to the base URL directly, so it must already end with a
	 * separator. Each loop pass runs one state and sets the next, and the returned null is not
	 * used by onPostExecute.
	 */
	@Override
	protected String doInBackground(String... arg0)
	{
		String tCMSURL = arg0[0];
		String tCMSPlatform = arg0[1];
		String tDevice = arg0[2];
		String tRetina = arg0[3];
		
		boolean tIsTerminate = false;

		// Negative timeouts mean the defaults, 5000 ms to connect and 2000 ms to read; zero is
		// kept, which URLConnection treats as no timeout.
		if(mBootConnectionTimeout < 0)
			mBootConnectionTimeout = CONNECTION_TIMEOUT;
		if(mBootReadTimeout < 0)
			mBootReadTimeout = READ_TIMEOUT;
		
		// Cancellation is tested only between states, so a state in progress finishes first,
		// although SendCommandAndWait and DownloadFile also check it while they work.
		while(!tIsTerminate && !isCancelled())
		{
			switch(mState)
			{
			case STATE_CLEAN:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_CLEAN");
				
				try
				{
					// The install path must be known before Clean can list that directory.
					SendCommandAndWait(COMMAND_FILE_GET_INSTALL_PATH);
				}
				catch (Exception tError)
				{
					Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
					tError.printStackTrace();
					
					// Terminate leaves mState at STATE_TERMINATE, and this break leaves the switch
					// before the transition below, so the next pass ends the run.
					mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure" + tError.getMessage());
					
					break;
				}
							
				Clean();						
													
				mState = EState.STATE_INIT;
			}
			break;
			case STATE_INIT:
			{
				Log.d(TAG, "Prepare apk for caching");
				Log.d(TAG2, "StartBootAsyncTask::STATE_INIT");
				
				try
				{				
					// Both values are filled in on the UI thread before the ZipUtil step reads
					// them.
					SendCommandAndWait(COMMAND_GET_PACKAGE_FILENAME);
					SendCommandAndWait(COMMAND_FILE_GET_INSTALL_PATH);
				}
				catch (Exception tError)
				{
					Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
					tError.printStackTrace();
					
					mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure" + tError.getMessage());
					break;
				}					
				
				try
				{
					// Whether the cache directory exists decides between a first extraction of the
					// APK's assets/assets tree and a check of an existing copy; ZipUtil does the
					// actual work.
					ZipUtil tZipUtil = new ZipUtil(mPackageName);
					File directory = new File(mInstallPath + File.separator + CACHE_PATH);
					if (!directory.exists())
					{
						// The assets and the cache directory does not exist. We need to extract the 
						// apk in the cache directory of our internal storage.
						Log.d(TAG, "Need to extract the apk file in the internal cache directory");					
						tZipUtil.Extract(PACKAGE_ROOT_PATH, mInstallPath + File.separator + CACHE_PATH);				
					}
					else
					{
						// The cache directory exists. We then need to validate if the files in the 
						// apk corresponds to the files in there.			
						Log.d(TAG, "Internal cache directory exist. Launch validation.");
						tZipUtil.Validate(PACKAGE_ROOT_PATH, mInstallPath + File.separator + CACHE_PATH);
						Log.d(TAG, "------- Validation done");
					}
				}
				catch (FileNotFoundException e)
				{
					Log.d(TAG,"-------FILE NOT FOUND EXEPTION ERROR = " +  e.getMessage());
					e.printStackTrace();
					mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure " + e.getMessage());
					break;
				}
				catch (IOException e)
				{
					Log.d(TAG,"-------IO EXEPTION ERROR = " +  e.getMessage());
					e.printStackTrace();
					mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure " + e.getMessage());
					break;
				}
								
				// A full run then continues exactly like a check-only run, asking the server for
				// its last-updated date.
				mState = EState.STATE_INIT_LAST_UPDATED;
			}
			break;
			case STATE_INIT_UPDATE:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_INIT_UPDATE");
				
				try
				{
					SendCommandAndWait(COMMAND_FILE_GET_INSTALL_PATH);
				}
				catch (Exception tError)
				{
					Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
					tError.printStackTrace();
					
					mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure " + tError.getMessage());
					break;
				}
				
				// An update run uses the date it was given instead of fetching one, and
				// SaveLastUpdated later stores this value.
				mLastUpdated = mUpdateDate;
				
				mState = EState.STATE_INIT_BOOTSTRAP_INFO;
			}
			break;
			case STATE_INIT_LAST_UPDATED:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_INIT_LAST_UPDATED");
				
				Log.d(TAG, "Launch Boot Read timeout of : " + mBootReadTimeout);
				Log.d(TAG, "Launch Boot Connection timeout of : " + mBootConnectionTimeout);				
				
				// Example: base B/ with platform P, device D and retina R gives
				// B/lastUpdated.ashx?platform=P&device=D&retina=R; the values are inserted without
				// URL encoding.
				String tURLName = tCMSURL + "lastUpdated.ashx?platform="+tCMSPlatform+"&device="+tDevice+"&retina="+tRetina;										
				
				mState = CheckLastUpdated(tURLName, mBootReadTimeout);				
			}
			break;
			case STATE_SAVE_LAST_UPDATED:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_SAVE_LAST_UPDATED");
				
				Log.d(TAG, "Save the last updated date : " + mLastUpdated);
				
				mState = SaveLastUpdated();				
			}
			break;
			case STATE_VALIDATE_LAST_UPDATED:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_VALIDATE_LAST_UPDATED");
				
				Log.d(TAG, "Launch Last Updated Validation");

				mState = ValidateLastUpdated();
			}
			break;
			case STATE_VALIDATE_NEW_STUFF:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_VALIDATE_NEW_STUFF");
				
				Log.d(TAG, "Launch New Stuff Validation");

				mState = ValidateNewStuff();
			}
			break;
			case STATE_INIT_BOOTSTRAP_INFO:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_INIT_BOOTSTRAP_INFO");
				
				Log.d(TAG, "Launch Boot Read timeout of : " + mBootReadTimeout);
				Log.d(TAG, "Launch Boot Connection timeout of : " + mBootConnectionTimeout);				
				
				String tURLName = tCMSURL + "bootstrap.ashx?platform="+tCMSPlatform+"&device="+tDevice+"&retina="+tRetina;										
				
				mState = BootStrapperCommunication(tURLName, mBootReadTimeout);
			}				
			break;
			case STATE_VALIDATE_JSONDATA:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_VALIDATE_JSONDATA");
				
				Log.d(TAG, "Launch JSon Validation");

				mState = ValidateJSON();				
			}
			break;
			case STATE_CHECK_FILE_EXIST:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_CHECK_FILE_EXIST");				
				
				// One manifest entry is checked per loop pass, so a cancellation can stop the run
				// between files.
				JSONObject tJSONObject = mUpdateObjectList.get(mCurrentItemUpdateIndex);
				
				mCurDownloadingFilename = GetJSONString(tJSONObject, "Name");											
				// Example: Name x/assets/img/a.png gives indexOf("/assets") = 1 and
				// lastIndexOf("/") = 12, so the path is substring(2, 13) = assets/img/ and the
				// filename is a.png.
				mCurCheckPathname = mCurDownloadingFilename.substring(mCurDownloadingFilename.indexOf("/assets") + 1, mCurDownloadingFilename.lastIndexOf("/") + 1);
				mCurCheckFilename = mCurDownloadingFilename.substring(mCurDownloadingFilename.lastIndexOf("/") + 1);
				
				try
				{				
					// The UI thread resolves the path and leaves mCurFile at the last location it
					// probed: the install copy if present, otherwise the copy under cache/assets.
					SendCommandAndWait(COMMAND_FILE_EXIST);
				}
				catch (Exception tError)
				{
					Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
					tError.printStackTrace();
					
					mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure " + tError.getMessage());
					break;
				}
				
				if(mCurFile.exists())
				{
					Log.d(TAG,"FILE EXISTS - Need to validate size");
					String tJSONFileSize = GetJSONString(tJSONObject, "Size");
					// Sizes are compared as decimal strings, so the manifest Size must be written
					// without padding or separators; a length of 1024 matches only "1024".
					String tCurFileSize = Long.toString(mCurFile.length());
					if(tCurFileSize.equals(tJSONFileSize))
					{
						Log.d(TAG,"FILES HAVE SAME SIZE - Need to validate md5");
						String tJsonMD5 = GetJSONString(tJSONObject, "MD5");											
						// GetMD5 returns uppercase hex, so the manifest MD5 must be uppercase to
						// match; an unreadable file gives an empty hash, which differs from any
						// non-empty manifest value and queues the file.
						String tCurFileMD5 = GetMD5(mCurFile);
						if(!tCurFileMD5.equals(tJsonMD5))
						{
							Log.d(TAG,"FILES DON'T HAVE SAME MD5 - NEED TO DOWNLOAD FILE (" + tCurFileMD5 + " != " + tJsonMD5 + ")");
							mDownloadObjectList.add(tJSONObject);
						}
					}	
					else
					{
						Log.d(TAG,"FILES DON'T HAVE SAME SIZE - NEED TO DOWNLOAD FILE (" + mCurFile.length() + " != " + tJSONFileSize + ")");
						mDownloadObjectList.add(tJSONObject);
					}
				}
				else
				{
					Log.d(TAG,"FILE DOESN'T EXISTS - NEED TO DOWNLOAD FILE");
					mDownloadObjectList.add(tJSONObject);
				}				
				
				mCurrentItemUpdateIndex++;
				
				if(mCurrentItemUpdateIndex >= mUpdateObjectList.size())
				{
					// When every entry has been checked, an empty download list means the device
					// already matches and only the date is saved; otherwise downloading starts at
					// index 0 and the text shows 0%.
					if(mDownloadObjectList.size() == 0)
					{
						Log.d(TAG,"------------------------------------------------------------------------");
						Log.d(TAG,"NO DOWNLOAD NEEDED");
						Log.d(TAG,"------------------------------------------------------------------------");

						mState = EState.STATE_SAVE_LAST_UPDATED;
					}
					else
					{
						Log.d(TAG,"------------------------------------------------------------------------");
						Log.d(TAG,"READY TO DOWNLOAD " + mDownloadObjectList.size() + "FILES");
						Log.d(TAG,"------------------------------------------------------------------------");
						mCurrentItemDownloadIndex = 0;
						mState = EState.STATE_DOWNLOAD_FILES;
						UpdateLoadingText("Updating " + (mCurrentItemDownloadIndex * 100 / mDownloadObjectList.size()) + "%");
					}					
				}
			}
			break;
			case STATE_DOWNLOAD_FILES:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_DOWNLOAD_FILES");
				
				// A failed download leaves the index unchanged, so the next pass retries the same
				// file.
				JSONObject tJSONObject = mDownloadObjectList.get(mCurrentItemDownloadIndex);
				String aURL = GetJSONString(tJSONObject, "Name");
				
				Log.d(TAG,"Download file "+mCurrentItemDownloadIndex+" : " + aURL);
				
				// DownloadFile can set mState to STATE_TERMINATE itself when its file lookup
				// fails; this case does not overwrite mState on failure below ten tries, so that
				// ends the run.
				if(DownloadFile(tCMSURL, aURL))
				{
					mCurrentItemDownloadIndex++;
					mDownloadFailTryNumber = 0;
				}					
				else 
				{
					Log.d(TAG,"----------- Download fail ------------");
					
					mDownloadFailTryNumber++;
					// Ten consecutive failures end the run; a success resets the counter, so
					// failures spread over different files do not add up.
					if(mDownloadFailTryNumber >= 10)
						mState = Terminate(EMsgType.DOWNLOAD_FAIL, "Unable to upload one or more files!");
				}					
				
				// Example: after 3 of 4 files the text reads Updating 75%; integer division makes
				// 1 of 3 read 33%.
				UpdateLoadingText("Updating " + (mCurrentItemDownloadIndex * 100 / mDownloadObjectList.size()) + "%");
				
				if(mCurrentItemDownloadIndex >= mDownloadObjectList.size())
				{
					Log.d(TAG,"Download terminate");
					Log.d(TAG,"-------------------------------------------------------------------");
					Log.d(TAG,"-------------------------------------------------------------------");
				
					mState = EState.STATE_SAVE_LAST_UPDATED;					
				}
			}
			break;
			case STATE_VALIDATE_CONFIG_FILE:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_VALIDATE_CONFIG_FILE");
				
				Log.d(TAG,"Validate the config file");

				try
				{
					// Opens the downloaded package from the app's private files so
					// IsConfigFileValid can hash it.
					SendCommandAndWait(COMMAND_FILE_GET_INPUT_BUFFER);
				}
				catch (Exception tError)
				{
					Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
					tError.printStackTrace();
					
					mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure" + tError.getMessage());
					break;
				}

				if(IsConfigFileValid())
				{
					Log.d(TAG,"MD5 Match! Finish Install");
					
					// Only a package whose hash matches the manifest Md5 is extracted.
					mState = UnzipConfigPackage();
				}
				else
				{
					Log.d(TAG,"MD5 fail!");
					
					UpdateLoadingText("Unable to update");
					mState = Terminate(EMsgType.DOWNLOAD_FAIL, "MD5 failure.");						
				}	
			}
			break;
			case STATE_TERMINATE:
			{
				Log.d(TAG2, "StartBootAsyncTask::STATE_TERMINATE");
				
				UpdateLoadingText("Starting up!");
				
				// The loop exits after this pass, and onPostExecute sends the event chosen by
				// Terminate.
				tIsTerminate = true;
			}
			break;
			default:
				Log.d(TAG,"ERROR - Invalid case");
				break;
			}			
		}		
		
		return null;
	}
	
	/**
	 * Deletes entries of the install directory whose names contain cs_cache. If the path is not a
	 * listable directory, listFiles returns null, the loop throws and the catch only logs, so
	 * cleaning never stops the run; the result of delete is not checked.
	 */
	private void Clean()
	{
		try
		{
			Log.d(TAG2, "CLEAN ROOT PATH - " + mInstallPath);
			File tFile = new File(mInstallPath);
			File[] list = tFile.listFiles();
			for(File inFile: list)
			{				
				Log.d(TAG2, "CLEAN - " + inFile.getName());
				// Delete cache folder
				if(inFile.getName().contains("cs_cache"))
				{
					Log.d(TAG2, "----------------- cs_cache FOUND -------------------");
					inFile.delete();
				}
			}	
		}			
		catch (Exception tError)
		{
			Log.d(TAG2,"-------EXEPTION ERROR = " +  tError.getMessage());				
		}						
	}
	
	/**
	 * Every exit passes through here. It records the event name and message that onPostExecute
	 * dispatches and returns STATE_TERMINATE for the caller to assign. NEW_UPDATE and NO_UPDATE
	 * share one event name, so listeners tell them apart by the message, TRUE:<date> or FALSE.
	 */
	private EState Terminate(EMsgType aMsgType, String aMessage)
	{
		switch(aMsgType)
		{
		case DOWNLOAD_FAIL:
			mDownloadEventToSend = "CONFIG_DOWNLOAD_FAILED";
			break;
		case DOWNLOAD_SUCCESS:
			mDownloadEventToSend = "CONFIG_DOWNLOAD_SUCCESS";	
			break;
		case NEW_UPDATE:
			mDownloadEventToSend = "CONFIG_LAST_UPDATED";	
			break;
		case NO_UPDATE:
			mDownloadEventToSend = "CONFIG_LAST_UPDATED";	
			break;
		default:
			break;
		}			
		
		mDownloadEventMessage = aMessage;
		return EState.STATE_TERMINATE;
	}
		
	/**
	 * Fetches the server's last-updated response into mJSonBuffer for ValidateLastUpdated. The
	 * connect timeout comes from the field, while the read timeout is the argument.
	 */
	private EState CheckLastUpdated(String aURLName, int aTimeout)
	{		
		try
		{
			URL tUrl  = new URL(aURLName);
			
			Log.d(TAG, "CheckLastUpdated URL : " + aURLName);
			
			// Open the connection to the server
			HttpURLConnection tUrlConnection = (HttpURLConnection) tUrl.openConnection();
			
        	tUrlConnection.setConnectTimeout(mBootConnectionTimeout);
        	tUrlConnection.setReadTimeout(aTimeout);
			tUrlConnection.setInstanceFollowRedirects(true);
			
			StringBuffer tBuffer = new StringBuffer();
			try
			{
				// Reads one char at a time as UTF-8 until end of stream; the BufferedInputStream
				// keeps this from being one socket read per char.
				Reader tInStream = new InputStreamReader(new BufferedInputStream(tUrlConnection.getInputStream()), "UTF-8");
				
				while(true)
				{
					int tChar = tInStream.read();
					if(tChar != -1)
		 				tBuffer.append((char) tChar);
					else
						break;
				}		

				tInStream.close();
			}			
			catch (Exception tError)
			{
				Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
				tError.printStackTrace();
				return Terminate(EMsgType.DOWNLOAD_FAIL, "initial download failure " + tError.getMessage());
			}
			finally
			{
				// The finally block also runs before the failing return above, so the connection
				// is released and mJSonBuffer is replaced, possibly by a partial body.
				tUrlConnection.disconnect();
			
				mJSonBuffer = tBuffer;	
				
				Log.d(TAG, "CheckLastUpdated URL Response : " + tBuffer.toString());
			}			
		}
		catch (Exception tError)
		{
			Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
			tError.printStackTrace();
			return Terminate(EMsgType.DOWNLOAD_FAIL, "initial download failure " + tError.getMessage());
		}	
		
		return EState.STATE_VALIDATE_LAST_UPDATED;
	}
	
	/**
	 * Expects the body to be a JSON object with a string LastUpdated. Anything else, including a
	 * non-object body that fails the cast, ends the run as a download failure with the same
	 * message.
	 */
	private EState ValidateLastUpdated()
	{
		try
		{
			JSONTokener tJSONToken = new JSONTokener(mJSonBuffer.toString());
			
			JSONObject tObject = (JSONObject)tJSONToken.nextValue();
			
			// Extract the latest updated date
			mLastUpdated = tObject.getString("LastUpdated");
			Log.d(TAG, "LastUpdated: " + mLastUpdated);
		}
		catch (JSONException tError)
		{
			Log.d(TAG, "JSON error! " + tError.getMessage());
			
			return Terminate(EMsgType.DOWNLOAD_FAIL, "Unable to connect to server!");
		} catch (NullPointerException tError)
		{
			Log.d(TAG, "Error parsing JSON: " + tError.getMessage());
			
			return Terminate(EMsgType.DOWNLOAD_FAIL, "Unable to connect to server!");
		} catch (Exception tError)
		{
			Log.d(TAG, "Connection error! " + tError.getMessage());
			
			return Terminate(EMsgType.DOWNLOAD_FAIL, "Unable to connect to server!");
		}					
		
		return EState.STATE_VALIDATE_NEW_STUFF;
	}
	/**
	 * Reads the date saved by an earlier run through the UI thread and compares it with the
	 * server's. compareTo is used only for inequality, so any textual difference counts as new
	 * content, even an older date.
	 */
	private EState ValidateNewStuff()
	{
		try
		{
			Log.d(TAG, "COMMAND_GET_CURRENT_LAST_UPDATE from ValidateNewStuff");
			SendCommandAndWait(COMMAND_GET_CURRENT_LAST_UPDATE);
		}							
		catch (Exception tError)
		{
			Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());				
			tError.printStackTrace();
			return Terminate(EMsgType.DOWNLOAD_FAIL, "Error " + tError.getMessage());
		}			
		
		Log.d(TAG,"mCurrentUpdated = " + mCurrentUpdated);
		Log.d(TAG,"mLastUpdated = " + mLastUpdated);
		if(mLastUpdated.compareTo(mCurrentUpdated)!=0)
		{
			Log.d(TAG,"YES New Stuff!!!!");
			// Check-only runs report the new date and stop; full runs go on to fetch the manifest.
			if(mIsCheckUpdates && !mIsUpdates)
				return Terminate(EMsgType.NEW_UPDATE, "TRUE:" + mLastUpdated);
			else
				return EState.STATE_INIT_BOOTSTRAP_INFO;
		}
		else
		{
			Log.d(TAG,"No New Stuff!!!!");
			return Terminate(EMsgType.NO_UPDATE, "FALSE");
		}			
	}
	/**
	 * Stores mLastUpdated as the saved date only after every file is current. An interrupted
	 * download leaves the old date in place, so the next run still sees a difference.
	 */
	private EState SaveLastUpdated()
	{						
		try
		{
			SendCommandAndWait(COMMAND_SAVE_LAST_UPDATE);
		}			
		catch (Exception tError)
		{
			Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());				
			tError.printStackTrace();
			return Terminate(EMsgType.DOWNLOAD_FAIL, "ERROR TO SAVE LAST UPDATED " + tError.getMessage());					
		}
		
		return Terminate(EMsgType.DOWNLOAD_SUCCESS, "Update done!");		
	}
	
	/**
	 * Performs the same fetch as CheckLastUpdated against the bootstrap endpoint; the manifest
	 * body lands in mJSonBuffer for ValidateJSON.
	 */
	private EState BootStrapperCommunication(String aURLName, int aTimeout)
	{		
		try
		{
			URL tUrl  = new URL(aURLName);
			
			Log.d(TAG, "BootStrapperCommunication URL : " + aURLName);
			
			// Open the connection to the server
			HttpURLConnection tUrlConnection = (HttpURLConnection) tUrl.openConnection();
			
        	tUrlConnection.setConnectTimeout(mBootConnectionTimeout);
        	tUrlConnection.setReadTimeout(aTimeout);
			tUrlConnection.setInstanceFollowRedirects(true);
			
			StringBuffer tBuffer = new StringBuffer();
			try
			{
				Reader tInStream = new InputStreamReader(new BufferedInputStream(tUrlConnection.getInputStream()), "UTF-8");
				
				while(true)
				{
					int tChar = tInStream.read();
					if(tChar != -1)
		 				tBuffer.append((char) tChar);
					else
						break;
				}		

				tInStream.close();
			}			
			catch (Exception tError)
			{
				Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
				tError.printStackTrace();
				return Terminate(EMsgType.DOWNLOAD_FAIL, "initial download failure " + tError.getMessage());
			}
			finally
			{
				tUrlConnection.disconnect();
			
				mJSonBuffer = tBuffer;	
				
				Log.d(TAG, "URL Response : " + tBuffer.toString());
			}			
		}
		catch (Exception tError)
		{
			Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
			tError.printStackTrace();
			return Terminate(EMsgType.DOWNLOAD_FAIL, "initial download failure " + tError.getMessage());
		}		
		
		return EState.STATE_VALIDATE_JSONDATA;
	}
	
	/**
	 * Expects an object with string Version and Md5 fields and a Files array of objects, each
	 * appended to mUpdateObjectList in order. Parse failures end the run as a success with No
	 * update available rather than as a failure.
	 */
	private EState ValidateJSON()
	{
		try
		{
			JSONTokener tJSONToken = new JSONTokener(mJSonBuffer.toString());
			
			JSONObject tObject = (JSONObject)tJSONToken.nextValue();
			
			mVersion = tObject.getString("Version");
			mExpectedMD5 = tObject.getString("Md5");
					
			JSONArray tFiles = tObject.getJSONArray("Files");
			
			// The check cursor is reset before the list is filled, so STATE_CHECK_FILE_EXIST
			// starts at the first entry.
			mCurrentItemUpdateIndex = 0;
			
			for(int i = 0; i < tFiles.length(); i++) 
			{
			    JSONObject tFileObject = tFiles.getJSONObject(i);	  
			    
			    mUpdateObjectList.add(tFileObject);
            }						
		}
		catch (JSONException tError)
		{
			Log.d(TAG, "JSON error! " + tError.getMessage());
			
			return Terminate(EMsgType.DOWNLOAD_SUCCESS, "No update available.");
		} catch (NullPointerException tError)
		{
			Log.d(TAG, "Error parsing JSON: " + tError.getMessage());
			
			return Terminate(EMsgType.DOWNLOAD_SUCCESS, "No update available.");
		} catch (Exception tError)
		{
			Log.d(TAG, "Connection error! " + tError.getMessage());
			
			return Terminate(EMsgType.DOWNLOAD_SUCCESS, "No update available.");
		}		
		
		Log.d(TAG,"------------------------------------------------------------------------");
		Log.d(TAG,"READY TO VALIDATE " + mUpdateObjectList.size() + "FILES");
		Log.d(TAG,"------------------------------------------------------------------------");

		// An empty file list leaves nothing to check or download.
		return mUpdateObjectList.isEmpty() ? EState.STATE_SAVE_LAST_UPDATED : EState.STATE_CHECK_FILE_EXIST;		
	}
	
	/**
	 * Downloads one manifest entry to the same relative path under the install directory. It
	 * returns false on a non-200 response, a transfer error or cancellation so the caller can
	 * retry. It sets no timeouts of its own, unlike the boot requests.
	 */
	private boolean DownloadFile(String aCMSURL, final String aURL)
	{
		InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try
        {
            // File.separator is / on Android, so the URL is the base, a slash and the entry name.
            String http_url = aCMSURL + File.separator + aURL;
            URL url = new URL(http_url);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report instead of file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Log.d(TAG, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return false;
            }

            // this will be useful to display download percentage might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            
            // Unlike STATE_CHECK_FILE_EXIST, this keeps the leading slash: x/assets/img/a.png
            // yields /assets/img/, which names the same directory once joined to the install path.
            mCurCheckPathname = aURL.substring(aURL.indexOf("/assets"), aURL.lastIndexOf("/") + 1);
    		mCurCheckFilename = aURL.substring(aURL.lastIndexOf("/") + 1);

    		try
    		{			
    			// Sets mCurFullPathname to the install-side directory, which is where the file is
    			// written even when the existing copy was found under the cache.
    			SendCommandAndWait(COMMAND_FILE_EXIST);
    		}
    		catch (Exception tError)
    		{
    			Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
    			tError.printStackTrace();
    			
    			mState = Terminate(EMsgType.DOWNLOAD_FAIL, "download failure" + tError.getMessage());
    			return false;
    		}
    		
    		// With an empty name, IsFileExist points mCurFile at the directory itself, so mkdirs
    		// creates any missing folders before the output file is opened.
    		if(!IsFileExist(mCurFullPathname, ""))
    			mCurFile.mkdirs();
    		
    		String output_path = mCurFullPathname + File.separator + mCurCheckFilename;
            // FileOutputStream opens in overwrite mode, so a changed file replaces the old copy.
            output = new FileOutputStream(output_path);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) 
            {
                // allow canceling with back button
                if (isCancelled())
                {
                	Log.d(TAG,"Canceling with back button");
                    input.close();
                    return false;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        }
        catch (Exception e)
        {
        	Log.d(TAG,"Download Exception " + e.toString());
            return false;
        }
        finally
        {
            // Close errors are ignored because the result is already decided.
            try
            {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }
            catch (IOException ignored)
            {
            }

            if (connection != null)
                connection.disconnect();
        }
        return true;
	}
	
	/**
	 * Streams a config package from aConfigURL + config/ + mCurDownloadingFilename into the
	 * app-private file of that name, opened on the UI thread, then moves on to
	 * STATE_VALIDATE_CONFIG_FILE. On a transfer error the output stream is closed before the run
	 * ends.
	 */
	private EState DownloadConfigPackageAtURL(String aConfigURL)
	{		
		Log.d(TAG,"StartBootAsyncTask::DownloadConfigPackageAtURL()");
		try
		{
			SendCommandAndWait(COMMAND_FILE_GET_OUTPUT_BUFFER);
		}
		catch (Exception tError)
		{
			Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
			tError.printStackTrace();
			return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure " + tError.getMessage());
		}
		
		try
        {				
			String tConfigURL = aConfigURL + CONFIG_URL_PATH + mCurDownloadingFilename;
			
			URL tUrl  = new URL(tConfigURL);
						
			Log.d(TAG, "DownloadPath: " + tConfigURL);	
			
			URLConnection tUrlConnection = tUrl.openConnection();
			tUrlConnection.setReadTimeout(mBootReadTimeout);
			tUrlConnection.setConnectTimeout(mBootConnectionTimeout);					
			
			try
			{
				InputStream  tInStream = new BufferedInputStream(tUrlConnection.getInputStream());
				
				byte    tBuffer[] = new byte[4096];
			    int     tByteCount;
	             	             
	            while ((tByteCount = tInStream.read(tBuffer)) != -1)
	            {	            	
	               mOutputStream.write(tBuffer, 0, tByteCount);
	            }
				
	            tInStream.close();
	            
	            mOutputStream.close();
			}
			catch(SocketTimeoutException tError)
			{
				Log.d(TAG,"-------SOCKET TIMEOUT EXCPTION = " +  tError.getMessage());
				tError.printStackTrace();
				mOutputStream.close();
				 return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure " + tError.getMessage());
			}	
			catch (Exception tError)
			{
				Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
				tError.printStackTrace();
				
				 Log.d(TAG, "Connection error! " + tError.getMessage());
				 mOutputStream.close();
				 return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure " + tError.getMessage());
			}			
        }
		catch (IOException tError)
		{
			Log.d(TAG,"-------IO EXEPTION ERROR = " +  tError.getMessage());
			tError.printStackTrace();
			 return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure " + tError.getMessage());
		}
		
		return EState.STATE_VALIDATE_CONFIG_FILE;
	}
	
	/**
	 * Hashes everything left in mInputStream, closes it and compares the lowercase hex against the
	 * manifest Md5. A missing MD5 algorithm or a read error also counts as invalid.
	 */
	private boolean IsConfigFileValid()
	{
		Log.d(TAG,"----------------------------");
		Log.d(TAG,"-------- Validate Config File : " + mCurDownloadingFilename );
		boolean tIsFileValid = true;
		
		byte tBuffer[] = new byte[512];
		 
		try
		{			
		    MessageDigest tDigester = MessageDigest.getInstance("MD5");
		     
		    int tByteReads;
		    while ((tByteReads = mInputStream.read(tBuffer)) > 0)
		    {
		    	tDigester.update(tBuffer, 0, tByteReads);
		    }
		    mInputStream.close();
		    
		    byte[] tDigestedBytes = tDigester.digest();
		    
		    StringBuffer tHexString = new StringBuffer();
		    
		    for(int i = 0; i < tDigestedBytes.length; i++)
		    {
		    	// Masking with 0xFF turns negative bytes into 0..255, and single digits get a
		    	// leading zero so every byte is two characters: -1 gives ff, 10 gives 0a.
		    	String tHex = Integer.toHexString(0xFF & tDigestedBytes[i]);
		    	if(tHex.length() == 1)
		    		tHex = "0" + tHex;		    	
		    	tHexString.append(tHex);
		    }
		    
		    if(!tHexString.toString().equals(mExpectedMD5))
		    {
		    	Log.d(TAG, "MD5 invalid! (" + mExpectedMD5 + " != " + tHexString.toString());
		    	return false;
		    }		   		    	
		}
		catch (NoSuchAlgorithmException tError)
		{
			Log.d(TAG, "MD5 Algorithm error! " + tError.getMessage());
			tIsFileValid = false;		    
		}
		catch (IOException tError)
		{
			Log.d(TAG, "File error! " + tError.getMessage());		    
			tIsFileValid = false;
		}
		
		return tIsFileValid;
	}
	
	/**
	 * Besides returning the answer, it stores the probed File in mCurFile for later code to read,
	 * so the most recent call decides what mCurFile refers to.
	 */
	private boolean IsFileExist(String aFilePath, String aFileName)
	{
		mCurFile = new File(aFilePath + File.separator + aFileName);
		if (mCurFile.exists())
            return true;

        return false;
	}
	
	/**
	 * Uses the same hashing as IsConfigFileValid but on a file, and upper-cases the result; any
	 * error returns the empty string instead of throwing.
	 */
	private String GetMD5(File aFile)
	{
		String tHexStringValue = "";
		byte tBuffer[] = new byte[512];
		 
		try
		{			
		    MessageDigest tDigester = MessageDigest.getInstance("MD5");
		     
		    int tByteReads;
		    InputStream tInputStream = new FileInputStream(aFile);
		    while ((tByteReads = tInputStream.read(tBuffer)) > 0)
		    {
		    	tDigester.update(tBuffer, 0, tByteReads);
		    }
		    tInputStream.close();
		    
		    byte[] tDigestedBytes = tDigester.digest();
		    
		    StringBuffer tHexString = new StringBuffer();
		    
		    for(int i = 0; i < tDigestedBytes.length; i++)
		    {
		    	String tHex = Integer.toHexString(0xFF & tDigestedBytes[i]);
		    	if(tHex.length() == 1)
		    		tHex = "0" + tHex;		    	
		    	tHexString.append(tHex);
		    }
		    
		    tHexStringValue = tHexString.toString();		    		   		    	
		}
		catch(Exception tError) { return tHexStringValue;	}
		
		return tHexStringValue.toUpperCase();
	}
	
	/**
	 * Looks up the files directory once and caches it in mApplicationPath. It calls getActivity,
	 * so it runs on the UI thread inside a command.
	 */
	private String GetApplicationInternalPath(FREContext aContext)
	{							
		if(mApplicationPath.isEmpty())
		{
			File tFileApp = aContext.getActivity().getFilesDir();		 			     
		    String tInternalPath = tFileApp.getPath();
		         
		    mApplicationPath = tInternalPath; 
		}
		
		return mApplicationPath;
	}
	
	/**
	 * Requests a fresh input stream, which also closes the one IsConfigFileValid finished with,
	 * then the install path. It closes the stream and lets ZipUtil extract the package into that
	 * directory. openFileInput and openFileOutput use getFilesDir, so the install path plus the
	 * name is the downloaded file.
	 */
	private EState UnzipConfigPackage()
	{	
		Log.d(TAG,"-------- UnzipConfigPackage --------");
		try
		{
			SendCommandAndWait(COMMAND_FILE_GET_INPUT_BUFFER);
		}
		catch (Exception tError)
		{
			Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
			tError.printStackTrace();
			
			return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure " + tError.getMessage());
		}
		
		try
		{
			SendCommandAndWait(COMMAND_FILE_GET_INSTALL_PATH);
		}
		catch (Exception tError)
		{
			Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
			tError.printStackTrace();
			
			return Terminate(EMsgType.DOWNLOAD_FAIL, "download failure " + tError.getMessage());
		}
		
		try
		{
			mInputStream.close();
			ZipUtil tZipUtil = new ZipUtil(mInstallPath + File.separator + mCurDownloadingFilename);
			tZipUtil.Extract("", mInstallPath + File.separator);							
		}
		catch (Exception tError)
		{
			Log.d(TAG,"-------EXEPTION ERROR = " +  tError.getMessage());
			tError.printStackTrace();
			UpdateLoadingText("Starting up!");
			return Terminate(EMsgType.DOWNLOAD_FAIL, "Unzip failure");
		}
		
		Log.d(TAG,"------ Zip file done. ------");
			
		return Terminate(EMsgType.DOWNLOAD_SUCCESS, "");
	}
	
	/**
	 * Runs one command on the UI thread and blocks this thread until it completes. Both flags are
	 * cleared before publishing, so a completion or error left by an earlier command is not taken
	 * as this one's. It polls every 10 ms, throws if the task is cancelled, and rethrows an
	 * exception the command stored in mException when it sees one.
	 */
	private void SendCommandAndWait(final int aCommand) throws Exception	
	{
		mException = null;
		mIsCmdExecuted = false;
			
		publishProgress(aCommand);
		
		while(!mIsCmdExecuted)
		{
			Sleep(10);
			if(isCancelled())
				throw new Exception("StartAsyncTask is canceled in waiting the UIThread.");
			if(mException != null)
				throw mException;
		}
		
		mIsCmdExecuted = false;
	}
	
	private void Sleep(long milliseconds) throws Exception
	{
		Thread.sleep(milliseconds);
	}
	
	/**
	 * Message code 1100 carries the text in obj. A RemoteException drops the messenger, so later
	 * updates are skipped.
	 */
	private void UpdateLoadingText(String aText)
	{
		// Sends the loading text to the messenger
		if(mMessenger!=null)
		{
            Message msg = Message.obtain();
            msg.what = 1100;
            msg.obj = aText;
            try
            {
            	mMessenger.send(msg);
            } 
            catch (RemoteException e)
            {
            	e.printStackTrace();
            	mMessenger = null;
            }
        }
	}
	
	/**
	 * Returns an empty string when the key is missing or the object is null, so callers go on with
	 * empty values instead of failing.
	 */
	private String GetJSONString(JSONObject aObject, String aKey) 
	{
		String object_string = "";
		try
		{
			object_string = aObject.getString(aKey);
		}
		catch (JSONException tError)
		{
			Log.d(TAG, "JSON error! " + tError.getMessage());
		} catch (NullPointerException tError)
		{
			Log.d(TAG, "Error parsing JSON: " + tError.getMessage());
		} catch (Exception tError)
		{
			Log.d(TAG, "Connection error! " + tError.getMessage());
		}					
		
		return object_string;
	}
	
	/**
	 * Runs on the UI thread once the loop ends. AsyncTask skips it after cancellation, so a
	 * cancelled run dispatches no event.
	 */
	@Override
	protected void onPostExecute(String result)
	{
		Log.d(TAG, "StartBootAsyncTask::onPostExecute()");
		Log.d(TAG2, "StartBootAsyncTask::onPostExecute()");
	
		DisneyPhotoFinishANEExtension.Context.dispatchStatusEventAsync(mDownloadEventToSend, mDownloadEventMessage);
		
		super.onPostExecute(result);
	}
	
	/**
	 * Runs on the UI thread the command code published by SendCommandAndWait, storing results in
	 * fields the waiting thread reads. Exceptions from the file commands are stored in mException
	 * rather than thrown, and the command is marked done at the end.
	 */
	@Override
	protected void onProgressUpdate(final Integer... values)
	{			
		switch(values[0])
		{
		case COMMAND_FILE_EXIST:
		{
			Log.d(TAG2, "StartBootAsyncTask::onProgressUpdate::COMMAND_FILE_EXIST");
							
			GetApplicationInternalPath(DisneyPhotoFinishANEExtension.Context);
			
			// The install-side path is recorded in mCurFullPathname before probing, whether or not
			// the file is found there.
			String tPath = mInstallPath + File.separator + mCurCheckPathname;
			mCurFullPathname = tPath;									
			if(!IsFileExist(tPath, mCurCheckFilename))
			{										
				Log.d(TAG,"Executing COMMAND_FILE_EXIST in CACHE");
				// Fallback to the same relative path under cache/assets; if this also misses,
				// mCurFile refers to the missing cache path and the caller queues the download.
				tPath = mInstallPath + File.separator + CACHE_PATH + File.separator + "assets" + File.separator + mCurCheckPathname;					
				
				if(!IsFileExist(tPath, mCurCheckFilename))
					Log.d(TAG,"NO PATH FOUND ON DEVICE!!!!!!!!!!!!!!!!!!!!!!!!!!!");										
			}							
		}
		break;						
		case COMMAND_FILE_DELETE:
		{
			Log.d(TAG2, "StartBootAsyncTask::onProgressUpdate::COMMAND_FILE_DELETE");
			
			Log.d(TAG,"Executing COMMAND_FILE_DELETE");										
			DisneyPhotoFinishANEExtension.Context.getActivity().deleteFile(mCurDownloadingFilename);									
		}
		break;
		case COMMAND_FILE_GET_INPUT_BUFFER:
		{
			Log.d(TAG2, "StartBootAsyncTask::onProgressUpdate::COMMAND_FILE_GET_INPUT_BUFFER");
			
			Log.d(TAG,"Executing COMMAND_FILE_GET_INPUT_BUFFER");
			
			try
			{	
				// Closes any stream left from an earlier request before reopening, so the previous
				// handle is not left open.
				if(mInputStream != null)
					mInputStream.close();
				mInputStream = DisneyPhotoFinishANEExtension.Context.getActivity().openFileInput(mCurDownloadingFilename);										
			}				
			catch(Exception tError)
			{
				Log.d(TAG,"COMMAND_FILE_GET_INPUT_BUFFER error! " + tError.getMessage());
				mException = tError;		
			}
		}
		break;
		case COMMAND_FILE_GET_OUTPUT_BUFFER:
		{
			Log.d(TAG2, "StartBootAsyncTask::onProgressUpdate::COMMAND_FILE_GET_OUTPUT_BUFFER");
			
			Log.d(TAG,"Executing COMMAND_FILE_GET_OUTPUT_BUFFER");
			
			try
			{					
				// Mode 0 is private mode, which truncates an existing file with this name.
				mOutputStream = DisneyPhotoFinishANEExtension.Context.getActivity().openFileOutput(mCurDownloadingFilename, 0);											
			}				
			catch(Exception tError)
			{
				Log.d(TAG,"COMMAND_FILE_GET_OUTPUT_BUFFER error! " + tError.getMessage());
				mException = tError;		
			}
		}
		break;	
		case COMMAND_FILE_GET_INSTALL_PATH:
		{
			Log.d(TAG2, "StartBootAsyncTask::onProgressUpdate::COMMAND_FILE_GET_INSTALL_PATH");
			
			Log.d(TAG,"Executing COMMAND_FILE_GET_INSTALL_PATH");
			
			try
			{					
				File tFile = DisneyPhotoFinishANEExtension.Context.getActivity().getFilesDir();		 			     
			    String tInternalPath = tFile.getPath();		       	
				mInstallPath = tInternalPath;
			    Log.d(TAG,"COMMAND_FILE_GET_INSTALL_PATH = " + mInstallPath);
			}				
			catch(Exception tError)
			{
				Log.d(TAG,"COMMAND_FILE_GET_INSTALL_PATH error! " + tError.getMessage());
				mException = tError;		
			}
		}
		break;
		case COMMAND_GET_PACKAGE_FILENAME:
		{
			Log.d(TAG2, "StartBootAsyncTask::onProgressUpdate::COMMAND_GET_PACKAGE_FILENAME");
			
			Log.d(TAG,"Executing COMMAND_GET_PACKAGE_FILENAME");
			
			mPackageName = DisneyPhotoFinishANEExtension.Context.getActivity().getPackageCodePath();
			
			Log.d(TAG,"mPackageName = " + mPackageName);
			
		}
		break;
		case COMMAND_GET_CURRENT_LAST_UPDATE:
		{
			Log.d(TAG2, "StartBootAsyncTask::onProgressUpdate::COMMAND_GET_CURRENT_LAST_UPDATE");
			
			// The value read here is the saved date that ValidateNewStuff compares with the
			// server's.
			mCurrentUpdated = DisneyPhotoFinishANEExtension.Context.GetStringPreferences("LastUpdated");
			
			Log.d(TAG,"Executing COMMAND_GET_CURRENT_LAST_UPDATE "  + mCurrentUpdated);			
		}
		break;
		case COMMAND_SAVE_LAST_UPDATE:
		{
			Log.d(TAG2, "StartBootAsyncTask::onProgressUpdate::COMMAND_SAVE_LAST_UPDATE");
			
			Log.d(TAG,"Executing COMMAND_SAVE_LAST_UPDATE");
			
			DisneyPhotoFinishANEExtension.Context.SetStringPreferences("LastUpdated", mLastUpdated);
		}
		break;
		default:
		{
			// A download percentage, not a command: the command being waited for is not done yet.
			return;
		}
		}		
		
		// Set last, after the command's fields are written, so the waiting thread sees finished
		// values once it sees the flag; volatile makes these writes visible to it.
		mIsCmdExecuted = true;
		super.onProgressUpdate(0);
	}
	
	public final static String TAG = "DisneyFinishANE - StartBootAsyncTask2";
	public final static String TAG2 = "PCOU";
	
	/**
	 * Current step of the loop; each case, or Terminate, sets the next one.
	 */
	private EState mState;
		
	/**
	 * Body of the most recent server response, shared between the fetch step and the parse step
	 * that follows it.
	 */
	private StringBuffer mJSonBuffer;
	
	/**
	 * Receives loading text; null means no text is sent.
	 */
	private Messenger mMessenger;	
	/**
	 * Together with mIsUpdates, selects which of three starting paths the constructor takes.
	 */
	private boolean mIsCheckUpdates;
	
	/**
	 * Steps of the run in doInBackground. The first group is the date check and the second is the
	 * manifest download, with STATE_TERMINATE ending either.
	 */
	static private enum EState
	{
		STATE_CLEAN,
		STATE_INIT,
		STATE_INIT_LAST_UPDATED,
		STATE_VALIDATE_LAST_UPDATED,
		STATE_VALIDATE_NEW_STUFF,					
		STATE_SAVE_LAST_UPDATED,
		
		STATE_INIT_UPDATE,
		STATE_INIT_BOOTSTRAP_INFO,
		STATE_VALIDATE_JSONDATA,
		STATE_CHECK_FILE_EXIST,
		STATE_DOWNLOAD_FILES,
		STATE_VALIDATE_CONFIG_FILE,
		STATE_UNZIP_CONFIG_FILE,
		STATE_TERMINATE
	};
	
	/**
	 * Outcome passed to Terminate and mapped to an event name.
	 */
	static private enum EMsgType
	{
		DOWNLOAD_FAIL,
		DOWNLOAD_SUCCESS,
		NEW_UPDATE,
		NO_UPDATE
	};
	
	/**
	 * Path segment between the config base URL and the package name in DownloadConfigPackageAtURL.
	 */
	private final String CONFIG_URL_PATH = "config/";
	private final String CONFIG_FILE_PATH = "xml/config.xml";
	private final String INSTALL_PATH = "assets";
	/**
	 * Folder inside the APK that STATE_INIT extracts or validates: assets/assets.
	 */
	private final String PACKAGE_ROOT_PATH = INSTALL_PATH + "/assets";
	/**
	 * Folder under the install path that holds the extracted APK assets; whether it exists decides
	 * between extracting and validating.
	 */
	private final String CACHE_PATH = "cache";
	
	/**
	 * Defaults in milliseconds, used when the constructor receives a negative timeout.
	 */
	private final int READ_TIMEOUT = 2000;
	private final int CONNECTION_TIMEOUT = 5000;
	
	/**
	 * Command codes for SendCommandAndWait. They share the publishProgress channel with download
	 * percentages of 0 to 100, so they must stay above 100.
	 */
	private final int COMMAND_FILE_EXIST = 1000;
	private final int COMMAND_FILE_DELETE = 1001;
	private final int COMMAND_FILE_GET_INPUT_BUFFER = 1002;
	private final int COMMAND_FILE_GET_OUTPUT_BUFFER = 1003;
	private final int COMMAND_FILE_GET_INSTALL_PATH = 1004;
	private final int COMMAND_GET_PACKAGE_FILENAME = 1005;
	private final int COMMAND_GET_CURRENT_LAST_UPDATE = 1006;
	private final int COMMAND_SAVE_LAST_UPDATE = 1007;
	
	/**
	 * Handshake between the two threads: the UI thread records a command failure here and sets
	 * mIsCmdExecuted when done; volatile so the polling thread sees both.
	 */
	private volatile Exception mException = null;
	private volatile boolean mIsCmdExecuted = false;
	
	/**
	 * Filled by Terminate and read by onPostExecute.
	 */
	private String mDownloadEventToSend = "";
	private String mDownloadEventMessage = "";
	
	/**
	 * Date from the server, or the caller's date on an update run, which SaveLastUpdated stores.
	 */
	private String mLastUpdated = "";
	/**
	 * Date saved by a previous run, read from preferences.
	 */
	private String mCurrentUpdated = "";
	
	private String mVersion = "";
	/**
	 * Hex MD5 of the config package from the manifest Md5 field, compared with the lowercase hex
	 * built by IsConfigFileValid.
	 */
	private String mExpectedMD5 = "";
	private String mError = "";
	
	/**
	 * Every manifest entry in order, and the subset whose local copy is missing or differs.
	 */
	private List<JSONObject> mUpdateObjectList = new ArrayList<JSONObject>();
	private List<JSONObject> mDownloadObjectList = new ArrayList<JSONObject>();
	
	/**
	 * Both are -1 until set; a negative value means the defaults.
	 */
	private int mBootConnectionTimeout = -1;
	private int mBootReadTimeout = -1;
	
	/**
	 * Manifest name of the entry being checked, also used as the private file name for the config
	 * package.
	 */
	private String mCurDownloadingFilename = "";
	/**
	 * Filename and directory split from an entry's Name on the background thread, then read by the
	 * COMMAND_FILE_EXIST handler on the UI thread.
	 */
	private String mCurCheckFilename = "";
	private String mCurCheckPathname = "";
	/**
	 * Install-side directory for the current entry, set by COMMAND_FILE_EXIST and used by
	 * DownloadFile as the write location.
	 */
	private String mCurFullPathname = "";
	private String mApplicationPath = "";
	private String mInstallPath = "";
	/**
	 * File most recently probed by IsFileExist.
	 */
	private File mCurFile = null;
	/**
	 * Streams opened on the UI thread by the buffer commands, then used and closed on the
	 * background thread.
	 */
	private FileInputStream mInputStream = null;
	private FileOutputStream mOutputStream = null;
	
	private boolean mIsUpdates;
	/**
	 * Date supplied by the caller for an update run.
	 */
	private String mUpdateDate = "";
	
	/**
	 * Cursors into mUpdateObjectList and mDownloadObjectList, advanced by at most one entry per
	 * loop pass.
	 */
	private int mCurrentItemUpdateIndex;
	private int mCurrentItemDownloadIndex;	
	
	/**
	 * Consecutive failed attempts for the current download; ten ends the run.
	 */
	private int mDownloadFailTryNumber;
	
	/**
	 * APK path from getPackageCodePath, which STATE_INIT opens with ZipUtil.
	 */
	private String mPackageName = "";
}
