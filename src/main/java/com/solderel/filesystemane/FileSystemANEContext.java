/*
 * Exposes native functions to an AIR application through a name-to-function map that the
 * constructor builds once. The functions report free external storage in megabytes, find a
 * package's low- or high-resolution folder, open a download screen, choose an updated copy of a
 * file, save a bitmap as a JPEG in the public Pictures folder, and give the default locale's
 * currency code and symbol. Path lookups share two lazily filled caches, the internal files
 * directory and the packs download directory, so the first lookup fixes both for the context's
 * lifetime. Each function reads its arguments by position, and exceptions that escape a function
 * are handled by FileSystemANEFunction's wrapper.
 */
package com.solderel.filesystemane;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileSystemANEContext extends FREContext
{
	public static final String CMS_PATH = "http://cms.example/";

	public static final String LOW_RES_FOLDER = "lowres";
	public static final String HIGH_RES_FOLDER = "highres";
	public static final String DOWNLOAD_PACK_FOLDER = "packs";
	public static final String ALT_DOWNLOAD_PACK_FOLDER = "assets/img/packs";
	public static final String MAIN_BUNDLE_PACK_FOLDER = "cache/assets/assets/img/packs";
	
	public static final String TAG = "FileSystemANE";
	
	/**
	 * Checked in dispose, where null means there is no save task to cancel.
	 */
	private SaveCameraRollAsyncTask mSaveCameraRollAsyncTask = null;
	
	/**
	 * Keys are the names the AIR side calls, and getFunctions hands out this same map.
	 */
	private HashMap< String, FREFunction > mMapFunctions;
	/**
	 * An empty string means GetApplicationInternalPath has not cached the files directory yet.
	 */
	private String mApplicationPath = "";
	/**
	 * An empty string means OSCompatibleDownloadsPath has not built and cached the packs folder
	 * yet.
	 */
	private String mDownloadablePackPath = "";
	
	public FileSystemANEContext()
	{
		mMapFunctions = new HashMap<String, FREFunction>();
		
		mMapFunctions.put( "AvailableSpace", new FileSystemANEFunction( "AvailableSpace" )
		{
			@Override
			protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
			{
				Log.d(TAG,"ENTER FileSystemANEContext::AvailableSpace()");
				// Measures the volume behind external storage, not the internal files directory
				// that the path functions use.
				String tPath = Environment.getExternalStorageDirectory().getPath();
				Log.d(TAG,"Path : "+tPath);
				StatFs tStatFS = new StatFs(tPath);
				tStatFS.restat(tPath);
				// The long cast makes the product 64-bit, so large volumes don't overflow int:
				// 2,000,000 available blocks of 4096 bytes give 8,192,000,000 bytes.
				long tAvailableBytes = tStatFS.getAvailableBlocks() * (long)tStatFS.getBlockSize();
				// Whole megabytes, truncated: 8,192,000,000 / 1024 / 1024 = 7812.
				long tTotalFreeMB = tAvailableBytes / 1024 / 1024;
				Log.d(TAG,"Available Bytes : "+tAvailableBytes + " bytes.");
				Log.d(TAG,"Total Free MB : "+tTotalFreeMB+ " MB.");
				return FREObject.newObject( (int)tTotalFreeMB );
			}
		} );
		
		mMapFunctions.put( "GetLowResPathForPackage", new FileSystemANEFunction( "GetLowResPathForPackage" )
				{
					@Override
					protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
					{
						Log.d(TAG,"ENTER FileSystemANEContext::GetLowResPathForPackage()");
						// Argument 0 is the package ID. If it is missing, the call throws and the
						// wrapper returns null.
						String tPathID = aArgs[ 0 ].getAsString();
						// Yields an empty string when none of the three search locations holds the
						// folder.
						String tResultPath = GetPathPackage( aContext, tPathID, LOW_RES_FOLDER );
						return FREObject.newObject( tResultPath );
					}
				} );

		mMapFunctions.put( "GetHighResPathForPackage", new FileSystemANEFunction( "GetHighResPathForPackage" )
		{
			@Override
			protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
			{
				Log.d(TAG,"ENTER FileSystemANEContext::GetHighResPathForPackage()");
				String tPathID = aArgs[ 0 ].getAsString();
				String tResultPath = GetPathPackage( aContext, tPathID, HIGH_RES_FOLDER );
				return FREObject.newObject( tResultPath );
			}
		} );
		
		mMapFunctions.put( "DownloadPackageAtURL", new FileSystemANEFunction( "DownloadPackageAtURL" ) {
			@Override
			protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
			{
				Log.d(TAG,"ENTER FileSystemANEContext::DownloadPackageAtURL()");
				String tUrl = aArgs[ 0 ].getAsString();
				
				Activity tActivity = aContext.getActivity();
				Intent tIntent = new Intent( tActivity, DownloadActivity.class );
				tIntent.putExtra( "com.solderel.filesystemane.URL", tUrl );
				// startActivity only queues the screen, so this returns null without waiting for
				// DownloadActivity.
				tActivity.startActivity( tIntent );
				
				return null;
			}
		} );
		
		mMapFunctions.put( "AdjustPath", new FileSystemANEFunction( "AdjustPath" ) {
			@Override
			protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
			{
				Log.d(TAG,"ENTER FileSystemANEContext::AdjustPath()");
				FREObject tResult = null;
				String tPath = aArgs[ 0 ].getAsString();
				String tApplicationPath = GetApplicationInternalPath( aContext );
				// Example: files directory F and argument img/a.png give F/img/a.png; if that file
				// is absent, the argument comes back unchanged.
				String tAdjustedPath = tApplicationPath + File.separator + tPath;
				
				Log.d( TAG, "AdjustPathForUpdatedResource: " + tPath );
				Log.d( TAG, "AdjustedPath : " + tAdjustedPath );
				File tFile = new File( tAdjustedPath );
				
				// If the file exists in the filesystem, use the updated path, else, use the default one
				if( tFile.exists() )
				{
					Log.d( TAG, "File found, use the updated file." );
					tResult = FREObject.newObject( tAdjustedPath );
				}
				else
				{
					Log.d( TAG, "File not found, use the basic file." );
					tResult = FREObject.newObject( tPath );
				}
				return tResult;
			}
		} );
		
		mMapFunctions.put( "SaveImageToCameraRoll", new FileSystemANEFunction( "SaveImageToCameraRoll" ) {
			@Override
			protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
			{
				Log.d(TAG,"ENTER FileSystemANEContext::SaveImageToCameraRoll()");
				Activity tContext = aContext.getActivity();
				FREBitmapData tFreBitmap;
				ByteBuffer tBuffer;
				try
				{
					// Argument 0 must be an AIR BitmapData. Any other type fails the cast and
					// yields -2.
					tFreBitmap = (FREBitmapData) aArgs[ 0 ];
                    // acquire locks the pixels, so getBits and the size getters stay valid until
                    // release.
                    tFreBitmap.acquire();
                    tBuffer = tFreBitmap.getBits();
                    int w = tFreBitmap.getWidth();
                    int h = tFreBitmap.getHeight();

                    int capacity = tBuffer.capacity();

                    Log.d(TAG, "Encode width=" + w + ", height=" + h + ", capacity=" + capacity);

                    // Only tightly packed 4-byte pixels are accepted: a 100x50 bitmap needs
                    // capacity 20,000. Otherwise the bitmap is released and -1 is returned.
                    if (capacity != (h * w * 4))
                    {
                        Log.d(TAG, "Encode capacity does not match dimensions.");
                        tFreBitmap.release();
                        return FREObject.newObject( -1 );
                    }

                    // A direct buffer the same size as the source. It is filled pixel by pixel as
                    // each get advances tBuffer's position by 4.
                    ByteBuffer tmpBuffer = ByteBuffer.allocateDirect(capacity);

                    // Swap the red and blue channels of every pixel
                    byte[] pixel = new byte[4];
                    for (int i = 0; i < capacity; i += 4)
                    {
                        tBuffer.get(pixel);
                        byte tmp = pixel[0];
                        pixel[0] = pixel[2];
                        pixel[2] = tmp;
                        tmpBuffer.put(pixel);
                    }

                    Bitmap tImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    // The puts left the position at capacity. Without rewind, copyPixelsFromBuffer
                    // would find no remaining pixels and fail.
                    tmpBuffer.rewind();
                    tImage.copyPixelsFromBuffer(tmpBuffer);
                    // The pixels are copied, so the AIR bitmap is released before the file work.
                    tFreBitmap.release();
                    
                    // mkdirs does nothing when the album folder already exists.
                    File tInternalDirectory = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "Snapshot Album");
		            tInternalDirectory.mkdirs();
		            Log.d( TAG, "Picture directory : " + tInternalDirectory.getAbsolutePath() );
		            
		            int tLastSlot = -1;
		            // Only names like picture0007.jpg count toward numbering; other files in the
		            // album are ignored.
		            File tChildren[] = tInternalDirectory.listFiles( new FilenameFilter() {
		            
		                public boolean accept(File aDir, String aFilename) {
			                return aFilename.matches("picture[0-9]+\\.jpg");
			            }
		            } );
		            
		            // If listFiles returns null because the folder can't be listed, this loop
		            // throws and the call returns -2.
		            for( File c : tChildren )
		            {
		                String tFilename = c.getName();
		                Log.d( TAG, "Child File Name : " + tFilename );
		                // picture1234.jpg
		                // "picture".length = 7
		                // ".jpg".length = 4
		                tLastSlot = Math.max( tLastSlot, Integer.valueOf( tFilename.substring( 7, tFilename.length() -4 ) ) );
		            }
		            
		            StringWriter tStringWriter = new StringWriter();
		            PrintWriter tPrintWriter = new PrintWriter( tStringWriter );
		            // The next slot is one past the highest found: picture0003.jpg and
		            // picture0010.jpg give picture0011.jpg, and an empty album gives
		            // picture0000.jpg. %04d pads to at least four digits and does not cut wider
		            // numbers.
		            tPrintWriter.printf( "picture%04d.jpg", tLastSlot+1 );
		            tPrintWriter.flush();
		            
		            File tDestinationFile = new File( tInternalDirectory, tStringWriter.getBuffer().toString() );
		            Log.d( TAG, "File path : " + tDestinationFile.getAbsolutePath() );
                    FileOutputStream tOutPutFile = new FileOutputStream( tDestinationFile );
                    // Quality 100 is the highest JPEG quality. The stream is flushed and closed
                    // before the media scanner is told about the file.
                    tImage.compress(Bitmap.CompressFormat.JPEG, 100, tOutPutFile );
                    tOutPutFile.flush();
                    tOutPutFile.close();

		            // Broadcast the Media Scanner Intent to trigger it
					tContext.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( tDestinationFile ) ) );
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Codes returned to AIR: 0 means saved, -1 a size mismatch, -2 any exception
					// along the way.
					return FREObject.newObject( -2 );
				}
				return FREObject.newObject( 0 );
			}
		} );
		
		mMapFunctions.put( "GetCurrentCurrencyCode", new FileSystemANEFunction( "GetCurrentCurrencyCode" ) {
			@Override
			protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
			{
				Log.d(TAG,"ENTER FileSystemANEContext::GetCurrentCurrencyCode()");
				Log.d( TAG, "FileSystemANEContext::GetCurrentCurrency()" );
				FREObject tResult = null;

	            // Currency.getInstance throws for a locale whose country has no supported
	            // currency, and the wrapper then returns null.
	            Locale tLocale = Locale.getDefault();

	            Currency tCurrency = Currency.getInstance( tLocale );
	            tResult = FREObject.newObject( tCurrency.getCurrencyCode() );

				return tResult;
			}
		} );

		mMapFunctions.put( "GetCurrentCurrencySymbol", new FileSystemANEFunction( "GetCurrentCurrencySymbol" ) {
			@Override
			protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
			{
				Log.d(TAG,"ENTER FileSystemANEContext::GetCurrentCurrencyCode()");
				Log.d( TAG, "FileSystemANEContext::GetCurrentCurrency()" );
				FREObject tResult = null;

	            Locale tLocale = Locale.getDefault();

	            Currency tCurrency = Currency.getInstance( tLocale );
	            // The symbol is localized for the default locale, for example a dollar sign for a
	            // US locale.
	            tResult = FREObject.newObject( tCurrency.getSymbol() );

				return tResult;
			}
		} );
		
	}
	
	/**
	 * Searches three roots in order and returns the first existing ID/aResFolder folder:
	 * files/packs, then files/assets/img/packs, then files/cache/assets/assets/img/packs. For ID
	 * p1 and lowres, F/packs/p1/lowres is checked first. An empty string means none exists.
	 */
	private String GetPathPackage( FREContext aContext, String aPathID, String aResFolder )
	{
		Log.d(TAG,"Path for Package: "+aPathID);
		String tResultingDirLocation = "";
		// The first call also creates the packs directory on disk.
		String tRootDownloadPath = OSCompatibleDownloadsPath( aContext );
		String tPackDownloadPath = tRootDownloadPath + File.separator + aPathID + File.separator + aResFolder;
		// check if exists locally.
		Log.d( TAG, "checking path in downloads: " + tPackDownloadPath );
		File tPackDownloadDir = new File( tPackDownloadPath );
		if( tPackDownloadDir.exists() )
		{
			Log.d(TAG,"Found in Downloads path");
			tResultingDirLocation = tPackDownloadPath;
		}
		else
		{
			String tApplicationPath = GetApplicationInternalPath( aContext );
			String tAltPackDownloadPath = tApplicationPath + File.separator + ALT_DOWNLOAD_PACK_FOLDER + File.separator + aPathID + File.separator + aResFolder;
			Log.d( TAG, "checking path in alternate downloads: " + tAltPackDownloadPath );
			File tAltPackDownloadDir = new File( tAltPackDownloadPath );
			if( tAltPackDownloadDir.exists() )
			{
				Log.d(TAG,"Found in alternate downloads path");
				tResultingDirLocation = tAltPackDownloadPath;
			}
			else
			{
				String tAssetName = tApplicationPath + File.separator + MAIN_BUNDLE_PACK_FOLDER + File.separator;
				tAssetName += aPathID;
				
				long tTimeBefore = System.currentTimeMillis();
				Log.d( TAG, "checking path in main bundle: " + tAssetName + File.separator + aResFolder);
				// The timing is only for the log line; the check itself is a single File.exists.
				boolean tIsExist = IsExistInAsset( tAssetName, aResFolder, aContext );
				long tTimeAfter = System.currentTimeMillis();
				long tElapsedTime = tTimeAfter - tTimeBefore;
				Log.d(TAG, "Time = " + tElapsedTime);
				if( tIsExist )
				{
					Log.d( TAG, "Found in mainbundle" );
					tResultingDirLocation = File.separator + tAssetName + File.separator + aResFolder;
				}
				else
				{
					Log.d(TAG,"Not found");
				}
			}
		}
		
		return tResultingDirLocation;
	}
	
	/**
	 * Caches getFilesDir on the first call, so only that call needs the context's activity.
	 */
	private String GetApplicationInternalPath( FREContext aContext )
	{
		if( mApplicationPath.isEmpty() )
		{
			Activity myActivity = aContext.getActivity();
			File tFileApp = myActivity.getFilesDir();
			String tPathApp = tFileApp.getPath();
			
			mApplicationPath = tPathApp;			
		}
		return mApplicationPath;
	}
	
	/**
	 * Builds F/packs, creates it with mkdirs, then caches the path so later calls skip both steps.
	 */
	private String OSCompatibleDownloadsPath( FREContext aContext )
	{
		if( mDownloadablePackPath.isEmpty() )
		{
			String tApplicationPath = GetApplicationInternalPath( aContext );
			String tPackDownloadPath = tApplicationPath + File.separator + DOWNLOAD_PACK_FOLDER;
			File tPackDownloadDir = new File( tPackDownloadPath );
			tPackDownloadDir.mkdirs();
			
			mDownloadablePackPath = tPackDownloadPath;
		}
		return mDownloadablePackPath;
	}
	
	/**
	 * Checks the real filesystem for aFilePath/aAssetName; no packaged asset is consulted.
	 */
	private boolean IsExistInAsset( String aFilePath, String aAssetName, FREContext aContext )
	{
		File tFile = new File( aFilePath + File.separator + aAssetName );
			
		return tFile.exists();
	}

	@Override
	public void dispose()
	{
		Log.d(TAG,"FileSystemANEContext::dispose()");
		if( mSaveCameraRollAsyncTask != null ){
			// Passing false lets a task that is already running finish instead of being
			// interrupted.
			mSaveCameraRollAsyncTask.cancel( false );
		}
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Log.d(TAG,"FileSystemANEContext::getFunctions()");
		// The same map instance is returned on every call.
		return mMapFunctions;
	}
}
