package com.welteno.mocha.support;

import android.content.Context;
import android.util.Log;

import com.welteno.mocha.NSUserDefaults;
import com.welteno.network.DMOBackendResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores analytics event queues as files under filesDir/analytics/yyyy/MM/dd/HH/ and reads them
 * back one file at a time. The state here is static, so every caller shares the same counters and
 * the same in-memory backlog.
 */
public class BacklogManager {
	
	private static int fileNumCounter;
	private static int folderNumCounter;
	/**
	 * Maximum number of events written into one backlog file. It must be at least 1: with 0 or
	 * less, splitNPersistQs never takes an element from the iterator and its loop does not end.
	 */
	private static int magicQNumber = 625;
	private static final  String TAG = "DMOAnalytics-BacklogManager";
	
	public static void setMagicNumber (int magicNumber) {
		magicQNumber = magicNumber;
	}
	
	public static int getMagicQNumber () {
		return magicQNumber;
	}
	
	/**
	 * Returns null if the date cannot be split into four parts or the directory cannot be made.
	 * The returned File may not exist on disk if createNewFile failed.
	 */
	public static File getBacklogFile (Context context) {
		String hierarchy_year = "";
		String hierarchy_month = "";
		String hierarchy_day = "";
		String hierarchy_hour = "";
		
		/**
		 * get the current local year, month, day and hour. 
		 * These become the hierarchical folders:
		 * year/month/day/hour/current_unixtimestamp.backlog
		 */
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd-HH");
		Date now = new Date();
		String strDate = sdfDate.format(now);
		String timeStampTokens[] = strDate.split("-");
		if (timeStampTokens.length != 4) {
			// we depend on the hieararchical data for our folder names, 
			// if that's incorrect in any way, don't create the files.
			return null;
		}
		
		hierarchy_year = timeStampTokens[0];
		hierarchy_month = timeStampTokens[1];
		hierarchy_day = timeStampTokens[2];
		hierarchy_hour = timeStampTokens[3];
		
		File year = new File(hierarchy_year);
		File month = new File(hierarchy_month);
		File day = new File(hierarchy_day);
		File hour = new File(hierarchy_hour);
		
		/**
		 * this is the path to the backlog files 
		 */
		String backlogPath = context.getFilesDir() + "/analytics/" + year + "/" + month + "/" + day + "/" + hour;
		
		/**
		 * Create the backlog file if it does NOT exist.
		 */
		String backlogFilePath = backlogPath + "/" + getUnixTimeStamp() + ".backlog";		
		File backlogDir = new File(backlogPath);
		File backlogFile = null;
		
		// mkdirs() returns false when the folder already exists, so isDirectory() is needed to
		// accept an existing hour folder.
		if (backlogDir.mkdirs() || backlogDir.isDirectory()) { 
			backlogFile = new File(backlogFilePath);
			if (backlogFile.exists() == false) {
				try {
					backlogFile.createNewFile();
				} 
				catch (IOException ie) {
					loge("Failed to create backlog file: " + backlogFilePath);
				}
			}
			else {
				/**
				 * Create a randomized file name in the same backlog dir 
				 */
				Random random = new Random();
				int randomInt = random.nextInt(1000000);
				String randomBacklogPath = backlogPath + "/" + getUnixTimeStamp() + "_" + randomInt + ".backlog";
				backlogFile = new File(randomBacklogPath);
				try {
					backlogFile.createNewFile();
				} 
				catch (IOException ie) {
					loge("Failed to create backlog file: " + randomBacklogPath);
				}
			}
		} 
		else {
			loge("Failed to create backlog directory: " + backlogPath);
		}
		
		return backlogFile;
	}
	
	/**
	 * @return the current time in seconds since the epoch.
	 */
	public static long getUnixTimeStamp () {
		long ts_long = System.currentTimeMillis() / 1000;
		return ts_long;
	}

	/**
	 * This method loads 1 events Q to be sent. It does the following;
	 * 1. find the backlog file in any folder.
	 * 2. load all the data then delete the file that was loaded.
	 * 3. cleanup any empty directory folders left behind from the deletion. 
	 */
	public static void loadOneBacklogQ() {
		Context context = Support.getContext();
		File analyticsDir = context.getFilesDir();
		String analyticsPath = analyticsDir.getAbsolutePath() + "/analytics";
		File analyticsDirFolder = new File(analyticsPath);
		try {
			if (analyticsDirFolder.exists()) {
				loadBacklogFile(analyticsDirFolder);
				cleanupEmptyBacklogFolders(analyticsDirFolder);
			}
		}
		catch (Exception e) {
			loge(e.getMessage());
		}
	}
	
	/**
	 * Backlog data is written in a hierarchical directory/folder format. Events saved in an
	 * hour's period share the same directory/folder. if all the files have been cleaned up, then 
	 * all that is left is an empty directory/folder including the directory that serves as the root for
	 * analytics. Using recursion, this method removes the empty directories in the tree.
	 * @param rootDir. The root File dir that begins the analytics hierarchical folder directories.
	 */
	public static void cleanupEmptyBacklogFolders(File rootDir) {
		File[] files = rootDir.listFiles();
		
		// An empty folder is deleted before its siblings are checked. A parent emptied only by
		// this pass stays on disk until the next call.
		if (files.length < 1) {
			rootDir.delete();
		}
		
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File onefile = files[i];
				if (onefile.isDirectory()) {
					cleanupEmptyBacklogFolders(onefile);
				}
			}
		}
	}
	
	/**
	 * Using a recursive approach, this method searches for the first backlog files it can find by 
	 * iterating through the directory tree down the leaf node.
	 * @param backlogDir
	 */
	private static void loadBacklogFile (File backlogDir) {
		File[] files = backlogDir.listFiles();
		// File sorts by path name. The folder names are fixed-width numbers and the file names
		// start with epoch seconds, so the older hour and the older file come first.
		Arrays.sort(files);
		for (File onefile : files) {
			if (onefile.isDirectory()) {
				loadBacklogFile (onefile);
			}
			else {
				try {
					String serializedEventsParams = readQFromBacklog (onefile);
					if (inMemBacklog.size() < 1) {
						inMemBacklog.put(onefile.getAbsolutePath(), serializedEventsParams);
						// An empty result means the read failed and readQFromBacklog has already
						// deleted the file. The entry is still stored, and getInMemBacklogRequests
						// later logs it as bad data.
						if (serializedEventsParams.length() > 0) {
							/*
							 * only delete the file once data was read from it.
							 */
							onefile.delete();
						}
						/**
						 * Put the current timestamp into the last read timestamp 
						 */
						long timestamp = getUnixTimeStamp();
						NSUserDefaults.backlogSettings().setLongForKey(timestamp, "lastReadOn");
					}
				} 
				catch (JSONException e) {
					loge(e.getMessage());
				}
				catch (IOException e) {
					loge (e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Use this to count the files in your backlog directory
	 * @param analyticsDirRoot
	 * @return int. The number of file in the analyticsDirRoot, including all subdirectories.
	 */
	public static int countFilesInDir (String analyticsDirRoot) {
		// The counter is static and reset on each call, so the result covers only this walk.
		fileNumCounter = 0;
		countFiles(analyticsDirRoot);
		return fileNumCounter;
	}
	
	private static void countFiles (String dirPath) {
		File dir = new File (dirPath);
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File onefile = files[i];
				if (onefile.isDirectory()) {
					countFiles(onefile.getAbsolutePath());
				}
				else {
					fileNumCounter++;
				}
			}
		}
	}
	
	/**
	 * Use this to count the sub folders or sub directories of these analytics backlog.
	 * @param analyticsDirRoot. This could be any File directory, but the logic of this counter
	 * assumes a hierarchical format for the folders and sub-folders. 
	 * @return int. The number of folders in the analyticsDirRoot, including all subdirectories.
	 */
	public static int countFoldersInDir (String analyticsDirRoot) {
		// The root itself is not counted, only folders below it. For example,
		// analytics/yyyy/MM/dd/HH gives 4.
		folderNumCounter = 0;
		countFolders(analyticsDirRoot);
		return folderNumCounter;
	}
	
	private static void countFolders (String dirPath) {
		File dir = new File (dirPath);
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File onefile = files[i];
				if (onefile.isDirectory()) {
					folderNumCounter++;
					countFolders(onefile.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Convenience method on countFiles 
	 * @return Returns the number of backlog files
	 */
	public static int countFilesInAnalyticsDir () {
		Context context = Support.getContext();
		String analyticsDir = context.getFilesDir() + "/analytics";
		return countFilesInDir(analyticsDir);
	}
	
	/**
	 * Convenience method on countFolders 
	 * @return Returns the number of folders in the analytics directory
	 */
	public static int countFoldersInAnalyticsDir () {
		Context context = Support.getContext();
		String analyticsDir = context.getFilesDir() + "/analytics";
		return countFoldersInDir(analyticsDir);
	}
	
	/**
	 * Convenience method on deleteFiles -- it does not delete the folders
	 */
	public static void emptyAnalyticsDir () {
		Context context = Support.getContext();
		String analyticsDir = context.getFilesDir() + "/analytics";
		deleteFilesInDir(analyticsDir);
	}
	
	/**
	 * Only files are removed. The folder tree stays until cleanupEmptyBacklogFolders runs.
	 */
	public static void deleteFilesInDir (String analyticsDirRoot) {
		File dir = new File (analyticsDirRoot);
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File onefile = files[i];
				if (onefile.isDirectory()) {
					deleteFilesInDir(onefile.getAbsolutePath());
				}
				else {
					onefile.delete();
				}
			}
		}
	}
	
	/**
	 * Maps a backlog file path to its JSON text. It holds at most one entry between
	 * loadOneBacklogQ and the reset in getInMemBacklogRequests.
	 */
	private static HashMap<String, String> inMemBacklog = new HashMap<String, String>();
	
	/**
	 * This is used to split the event queue and persist them in files that has the backlog file.
	 * the path to the file where the events are stored are in the following format:
	 * backlog file path: analytics/YYYY/MM/DD/HH/unix_timestamp.backlog
	 * @param QueuedAnalyticsEvents
	 */
	public static void splitNPersistQs (ArrayList <Object> QueuedAnalyticsEvents) {
		
		// Events are cut into files of getMagicQNumber() each. With 625, 1300 events give files of
		// 625, 625 and 50. An empty list writes no file.
		if (QueuedAnalyticsEvents.size() >= 1) {
			try {
				int counter = 0;
				JSONArray dataQArray = new JSONArray();
				Iterator<Object> qIterator = QueuedAnalyticsEvents.iterator();
				while (qIterator.hasNext()) {
					if (counter < getMagicQNumber()) {
						// Each element must be a DMOBackendResponse. Otherwise the cast throws,
						// the exception is caught below, and only the batches already written
						// remain on disk.
						DMOBackendResponse response = (DMOBackendResponse) qIterator.next();
						HashMap<String,Object> params = response._params();
						JSONObject eachObj = new JSONObject();
						Iterator it = params.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry pairs = (Map.Entry) it.next();
							eachObj.put((String) pairs.getKey(), pairs.getValue());
						}
						dataQArray.put(eachObj);
						counter++;
					}
					else {
						// persist the events here.
						writeQToBacklog(dataQArray);
						dataQArray = new JSONArray();
						counter = 0;
							
					}
				}
				// Writes the last, partly filled batch. The list is non-empty, so this batch holds
				// at least one event.
				writeQToBacklog(dataQArray);
			}
			catch (Exception e) {
				loge(e.getMessage());
			}
		}
	}

	/**
	 * Reconstitute the tracking info from the stored event parameters. This method instantiates a NEW
	 * HashMap that is used later for storing the BacklogRequest. Missing values default to empty strings.
	 * @param backloggedParams
	 * @return HashMap. The tracking info of the backlogged event.
	 * @throws JSONException
	 */
	private static HashMap<String,Object> getBacklogTrackingInfo (JSONObject backloggedParams) throws JSONException {
		HashMap <String,Object> backlogTrackingInfo = new HashMap<String,Object>();
		String sessionHash = "";
		String m_token = "";
		String timestamp = "";
		String onlineflag = "";
		String api_key = "";
		String bundle_id = "";
		String api_sig = "";
		
		if (backloggedParams.has("session_hash")) {
			sessionHash = backloggedParams.getString("session_hash");
		}
		
		if (backloggedParams.has("m_token")) {
			m_token = backloggedParams.getString("m_token");
		}
		
		if (backloggedParams.has("timestamp")) {
			timestamp = backloggedParams.getString("timestamp");
		}
		
		if (backloggedParams.has("onlineflag")) {
			onlineflag = backloggedParams.getString("onlineflag");
		}
		
		if (backloggedParams.has("api_key")) {
			api_key = backloggedParams.getString("api_key");
		}
		
		if (backloggedParams.has("bundle_id")) {
			bundle_id = backloggedParams.getString("bundle_id");
		}
		
		if (backloggedParams.has("api_sig")) {
			api_sig = backloggedParams.getString("api_sig");
		}
		
		// These keys are added only when present. The seven keys put below are always present and
		// default to "".
		if (backloggedParams.has("tag")) {
			backlogTrackingInfo.put("tag", backloggedParams.getString("tag"));
		}
		
		if (backloggedParams.has("is_new_user")) {
			backlogTrackingInfo.put("is_new_user", backloggedParams.getString("is_new_user"));
		}
		
		if (backloggedParams.has("currency")) {
			backlogTrackingInfo.put("currency", backloggedParams.getString("currency"));
		}
		
		if (backloggedParams.has("amount")) {
			backlogTrackingInfo.put("amount", backloggedParams.getString("amount"));
		}
		
		if (backloggedParams.has("source")) {
			backlogTrackingInfo.put("source", backloggedParams.getString("source"));
		}
		
		if (backloggedParams.has("subtype")) {
			backlogTrackingInfo.put("subtype", backloggedParams.getString("subtype"));
		}
		
		backlogTrackingInfo.put("session_hash", sessionHash);
		backlogTrackingInfo.put("onlineflag", onlineflag);
		backlogTrackingInfo.put("m_token", m_token);
		backlogTrackingInfo.put("timestamp", timestamp);
		backlogTrackingInfo.put("api_key", api_key);
		backlogTrackingInfo.put("bundle_id", bundle_id);
		backlogTrackingInfo.put("api_sig", api_sig);
		
		return backlogTrackingInfo;
	}
	
	/**
	 * Reconstitute the app start tracking info from the stored event parameters. This method instantiates a NEW
	 * HashMap that is used later for storing the BacklogRequest. Missing values default to empty strings.
	 * @param backloggedParams
	 * @return HashMap. The app start tracking info of the backlogged event.
	 * @throws JSONException
	 */
	private static HashMap<String,Object> getStartAppEventTrackingInfo (JSONObject backloggedParams) throws JSONException {
		HashMap <String,Object> backlogTrackingInfo = new HashMap<String,Object>();
		
		String model = "";
		String app_locale = "";
		String tag = "";
		String app_version = "";
		String machine = "";
		String os_type = "";
		String os_version = "";
		String is_new_user = "";
		String DMOLibVersion = "";
		
		if (backloggedParams.has("model")) {
			model = backloggedParams.getString("model");
		}
		
		if (backloggedParams.has("app_locale")) {
			app_locale = backloggedParams.getString("app_locale");
		}
		
		if (backloggedParams.has("tag")) {
			tag = backloggedParams.getString("tag");
		}
		
		if (backloggedParams.has("app_version")) {
			app_version = backloggedParams.getString("app_version");
		}
		
		if (backloggedParams.has("machine")) {
			machine = backloggedParams.getString("machine");
		}
		
		if (backloggedParams.has("os_type")) {
			os_type = backloggedParams.getString("os_type");
		}
		
		if (backloggedParams.has("os_version")) {
			os_version = backloggedParams.getString("os_version");
		}
		
		if (backloggedParams.has("is_new_user")) {
			is_new_user = backloggedParams.getString("is_new_user");
		}
		
		if (backloggedParams.has("DMOLibVersion")) {
			DMOLibVersion = backloggedParams.getString("DMOLibVersion");
		}
		
		backlogTrackingInfo.put("model", model);
		backlogTrackingInfo.put("app_locale", app_locale);
		backlogTrackingInfo.put("tag", tag);
		backlogTrackingInfo.put("app_version", app_version);
		backlogTrackingInfo.put("machine", machine);
		backlogTrackingInfo.put("os_type", os_type);
		backlogTrackingInfo.put("os_version", os_version);
		backlogTrackingInfo.put("is_new_user", is_new_user);
		backlogTrackingInfo.put("DMOLibVersion", DMOLibVersion);
		
		return backlogTrackingInfo;
	}
	
	/**
	 * Loads one backlog queue and rebuilds its events as BacklogRequests by parsing
	 * the serialized data from the inMemBacklog.
	 * @return the rebuilt backlog requests.
	 */
	public static ArrayList <BacklogRequest> getInMemBacklogRequests () {
		ArrayList <BacklogRequest> inMemoryBacklogReqs = new ArrayList<BacklogRequest>();
		loadOneBacklogQ();
		for (Map.Entry<String, String> pairs : inMemBacklog.entrySet()) {
			String backlogFileName = pairs.getKey();
			String backlogData = pairs.getValue();
			
			if (backlogData.length() >= 1) {
				JSONArray dataArray = null;
				try {
					dataArray = new JSONArray(backlogData);
					for (int arrayIdx = 0; arrayIdx < dataArray.length(); arrayIdx++) {
						JSONObject backedupEventRequest = (JSONObject) dataArray.get(arrayIdx);
						String methodName = "";
						if (backedupEventRequest.has("method")) {
							methodName = (String) backedupEventRequest.getString("method");
						}
						HashMap<String,Object> trackingInfo = getBacklogTrackingInfo(backedupEventRequest);
						HashMap<String,Object> appStartTrackingInfo = null;
						if (methodName.equals("app_start")) {
							appStartTrackingInfo = getStartAppEventTrackingInfo(backedupEventRequest);
						}
						// A "data" field replaces the app_start info. When neither exists, the
						// request gets null data.
						Object dataObj = appStartTrackingInfo;
						if (backedupEventRequest.has("data")) {
							dataObj = (String) backedupEventRequest.get("data");
						}

						BacklogRequest backlogReq = new BacklogRequest();
						backlogReq.setMethodName(methodName);
						backlogReq.setData(dataObj);
						backlogReq.setTrackingInfo(trackingInfo);

						inMemoryBacklogReqs.add(backlogReq);
					}
				} 
				catch (JSONException e) {
					loge("Failed to fetch serialized backlog data. " + e.getMessage());
				}
			}
			else {
				loge("Bad backlog data. File: " + backlogFileName + ", content: " +  backlogData);
			}
		}
		
		// The reset lets the next call load a new file. A file read with empty content is dropped
		// here without ever being sent.
		inMemBacklog = new HashMap<String, String>();
		return inMemoryBacklogReqs;
	}
	
	/**
	 * Writes events into a file in the filesystem specified by a JSONArray.
	 * @param queuedParams
	 * @return the backlog file that was written to.
	 */
	public static File writeQToBacklog (JSONArray queuedParams) {
		Context context = Support.getContext();
		File backlogFile = getBacklogFile(context);
		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		try {
			// The JSON text is stored as a serialized Java String, not as plain text.
			// readQFromBacklog must read it back with readObject and cast it to String.
			fileOut = new FileOutputStream(backlogFile.getAbsolutePath());
			out = new ObjectOutputStream(fileOut);
			out.writeObject(queuedParams.toString());
		} 
		catch (FileNotFoundException fnf) {
			loge(fnf.getMessage());
		} 
		catch (IOException ie) {
			loge(ie.getMessage());
		}
		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			}
			catch (IOException fie) {
				loge(fie.getMessage());
			}
		}
		return backlogFile;
	}
	
	/**
	 * reads data from the backlog file
	 * @param backlogFile. The File node where these data should be read from.
	 * @return String. The data that was read from the backlogFile.
	 * @throws IOException
	 * @throws JSONException
	 */
	public static String readQFromBacklog (File backlogFile)  throws IOException, JSONException {
		// Stays empty when any read step fails. In every such case the file is deleted, so a
		// caller sees "" and the file is gone.
		String serializedJsonArray = new String();
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		BufferedInputStream bstream = null;
		try {
			fileIn = new FileInputStream(backlogFile);
			bstream = new BufferedInputStream(fileIn);
			in = new ObjectInputStream(bstream);
			serializedJsonArray = (String) in.readObject();
		}
		catch (FileNotFoundException fnf) {
			loge("Deleting not found File: " + backlogFile.getAbsolutePath() + " Exception " + fnf.getMessage());
			backlogFile.delete();
		}
		catch (java.lang.IllegalArgumentException bd) {
			loge("Deleting file with bad fata: " + backlogFile.getAbsolutePath() + " Exception: " + bd.getMessage());
			backlogFile.delete();
		}
		catch (ClassNotFoundException c) {
			loge (c.getMessage());
			backlogFile.delete();
		}
		catch (Exception e) {
			loge("Exception caught: " + e.getMessage());
			backlogFile.delete();
		}
		finally {
			if (in != null) {
				in.close();
			}
			if (bstream != null) {
				bstream.close();
			}
			if (fileIn != null) {
				fileIn.close();
			}
		}
		return serializedJsonArray;
	}
	
	public static String debugQMsg (List <Object> FailedQ) {
		StringBuffer sb = new StringBuffer();
		int size = FailedQ.size();
		Iterator<Object> iterator = FailedQ.iterator();
		while (iterator.hasNext()) {
			DMOBackendResponse br = (DMOBackendResponse) iterator.next();
			HashMap<String,Object> inMemParams = br._params();
			String method = (String) inMemParams.get("method");
			sb.append(method + ",");
		}
		// Example result: "3, Events: a,b,c," with a trailing comma after the last method name.
		return size + ", Events: " + sb;
	}
	
	private static void logd (String msg) {
		Log.d(TAG, "Debug Message: " + msg);
	}
	
	private static void loge (String msg) {
		Log.e(TAG, "Error message: " + msg);
	}
}
