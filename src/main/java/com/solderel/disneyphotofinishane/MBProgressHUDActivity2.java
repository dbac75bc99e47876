/*
 * Shows a full-screen loading screen with a text line and, on first boot, a logo sized to the
 * display, then starts a StartBootAsyncTask2 to run the boot or update check against a CMS whose
 * URL, platform and timeouts come from the app's manifest meta-data. The launching intent supplies
 * the loading text, date, device, retina flag, mode flags and a Messenger back to the caller.
 * Messages reach this activity through a Handler it owns: the boot task and the caller get a
 * Messenger wrapping it, and handleMessage either updates the text or ends the activity. Messages
 * to the caller go through SendMessage, which attaches that same Messenger as replyTo.
 */
package com.solderel.disneyphotofinishane;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MBProgressHUDActivity2 extends Activity implements Handler.Callback
{
	//	ATTRIBUTES
	public static final int MSG_HIDE = 1000;
	public static final int MSG_CHANGE_TEXT = 1100;
	
	/**
	 * Set to this in onCreate and cleared in onDestroy; SetText and Hide test it, so messages that
	 * arrive after destruction leave the views alone.
	 */
	private Activity 				mMyActivity = null;
	private TextView				mTextView = null;
	private ImageView 				mImageLogo = null;
	private RelativeLayout			mRootLayout = null;
	private StartBootAsyncTask2		mStartBootAsyncTask2 = null;
	private String 					mURLName = "";
	private String 					mCMSURL = "";
	private String 					mCMSPlatform = "";
	/**
	 * Caller's Messenger taken from the intent extras; SendMessage needs it to be non-null.
	 */
	private Messenger 				mMessenger;
	/**
	 * Stays -1 if the manifest meta-data cannot be read; otherwise it is the meta-data value in
	 * seconds times 1000, so 30 becomes 30000.
	 */
	private int 					mBootConnectionTimeout = -1;	//	In millisecond
	private int 					mBootReadTimeout = -1; 			//	In milliseconds
	/**
	 * Created in onCreate on the activity's thread, so handleMessage runs there and may update the
	 * views directly.
	 */
	private Handler 				mHandler;
	
	//	TAG
	public final static String TAG2 = "PCOU";
	public final static String TAG = "DisneyFinishANE-MBProgressHUDActivity2";
	
	//	SCREEN INFO
	private class ScreenInfo
	{
		public ScreenInfo(final String aDrawableName, final Point aDimension)
		{
			mDrawableName = aDrawableName;
			mDimension = aDimension;
		}
		
		public int GetWidth()
		{
			return mDimension.x;
		}
		
		public int GetHeight()
		{
			return mDimension.y;
		}
		
		public String GetDrawableName()
		{
			return mDrawableName;
		}
		
		private String mDrawableName = "";
		private Point mDimension = null;
	}
	
	/**
	 * Listed in ascending width; GetScreenLogo takes the first entry wide enough, so this order
	 * must stay ascending.
	 */
	private final ScreenInfo[] mScreenInfo =
	{
		new ScreenInfo("drawable.default320x480", new Point(320, 480)),
		new ScreenInfo("drawable.default640x1136", new Point(640, 1136)),
		new ScreenInfo("drawable.default768x1024", new Point(768, 1024)),
		new ScreenInfo("drawable.default1536x2048", new Point(1536, 2048))	
	};
	
	//	METHODS
	@Override
    public void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		
		//	Log
        Log.d(TAG, "MBProgressHUDActivity2::onCreate(" + aSavedInstanceState + ")");
        Log.d(TAG2, "MBProgressHUDActivity2::onCreate(" + aSavedInstanceState + ")");
        
        //	Get Resources
        int tLogoActivityId = DisneyPhotoFinishANEExtension.Context.getResourceId("layout.activity_progress");
        int tLoadingTextId = DisneyPhotoFinishANEExtension.Context.getResourceId("id.LoadingTextView");
        int tImageLogoId = DisneyPhotoFinishANEExtension.Context.getResourceId("id.ImageLogo");
        int tRootId = DisneyPhotoFinishANEExtension.Context.getResourceId("id.Root");
        
        //	Set Screen logo
        setContentView(tLogoActivityId);
        mTextView = (TextView)findViewById(tLoadingTextId);
        mImageLogo = (ImageView)findViewById(tImageLogoId);
        mRootLayout = (RelativeLayout)findViewById(tRootId);
        
        //	Collect informations
        Bundle tExtras = getIntent().getExtras();
        String tLoadingText = tExtras.getString("com.solderel.disneyphotofinishane.LoadingText");
        final String tDate = tExtras.getString("com.solderel.disneyphotofinishane.Date");
        final String tDevice = tExtras.getString("com.solderel.disneyphotofinishane.Device");
        final String tRetina = tExtras.getString("com.solderel.disneyphotofinishane.Retina");
        final boolean tIsBooting = tExtras.getBoolean("com.solderel.disneyphotofinishane.IsFirstBoot");
        final boolean tIsCheckUpdate = tExtras.getBoolean("com.solderel.disneyphotofinishane.IsCheckUpdates");
        final boolean tIsUpdate = tExtras.getBoolean("com.solderel.disneyphotofinishane.IsUpdates");
                
        //	Init class attributes
        mMyActivity = this;
        
        mHandler = new Handler(this);
        mMessenger = tExtras.getParcelable("com.solderel.disneyphotofinishane.ContextMessenger");
        
        Log.d(TAG, "Progress Loading Text = " + tLoadingText);
        Log.d(TAG, "\t----- tDate = " + tDate);
        Log.d(TAG, "\t----- tIsBooting = " + tIsBooting);
        Log.d(TAG, "\t----- tIsCheckUpdate = " + tIsCheckUpdate);
        Log.d(TAG, "\t----- tIsUpdate = " + tIsUpdate);

        //	Set the text
        SetText(tLoadingText);
        
        // A first boot shows the logo on black, and an update check hides the logo; both start the
        // boot task. With neither flag only the text is shown and no task runs.
        if ((tIsBooting == true) || (tIsCheckUpdate == true))
        {
        	if (tIsBooting == true)
        	{
            	mImageLogo.setVisibility(View.VISIBLE);
            	// Passing the full table length lets GetScreenLogo consider every size before
            	// SetScreenLogo falls back to smaller ones.
            	SetScreenLogo(mScreenInfo.length);
            	mRootLayout.setBackgroundColor(Color.BLACK);
        	}
        	else
        	{
        		Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::onCreate()::IsCheckUpdate = true");
        		mImageLogo.setVisibility(View.INVISIBLE);
        		mImageLogo.setImageDrawable(null);
        	}
        	
	    		Log.d(TAG, "----------------------------");
	            Log.d(TAG, "-------- BeginConfigScan:  ");
	            Log.d(TAG, "----------------------------");
	
	            long beginConfigScan = System.currentTimeMillis() / 1000;
	    
	            try
	            {
	            	// A missing int key reads as 0, which gives a 0 ms timeout; if the package
	            	// lookup fails, the CMS strings stay empty and the timeouts stay -1.
	            	Bundle aConfig = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
	            	mCMSURL = aConfig.getString("CMSURL");
	            	mCMSPlatform = aConfig.getString("CMSPlatform");
	            	mBootConnectionTimeout = aConfig.getInt("BootConnectionTimeout") * 1000;
	            	mBootReadTimeout = aConfig.getInt("BootReadTimeout") * 1000;
				}
		    	catch (PackageManager.NameNotFoundException e)
				{
		    		Log.d(TAG, "ERROR - Can't get meta-data in the manifest.");
		    		e.printStackTrace();
				}
	    
	    	    Log.d(TAG, "BOOTSTRAP URL : " + mURLName);
	    		// The task reports back through a Messenger wrapping mHandler, so its messages
	    		// arrive in handleMessage.
	    		mStartBootAsyncTask2 = new StartBootAsyncTask2(new Messenger(mHandler), mBootConnectionTimeout, mBootReadTimeout, tDate, tIsCheckUpdate, tIsUpdate);
	    		mStartBootAsyncTask2.execute(mCMSURL, mCMSPlatform, tDevice, tRetina);
    	}
        else
    	{
    		Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::onCreate()::tIsBooting = false");
    		mImageLogo.setVisibility(View.INVISIBLE);
    		mImageLogo.setImageDrawable(null);
    	}
        
        //	Ask the caller to hide this activity
        SendMessage(MSG_HIDE);  	
	}
	
	/**
	 * Returns true when the active network reports connected. Otherwise it sets the text, shows a
	 * warning dialog that cannot be dismissed without OK and returns false; OK starts a new
	 * StartBootAsyncTask2 with an empty date and both flags false.
	 */
	private boolean CheckOnlineStatus()
	{
		Log.d(TAG, "Check Online Status");
		Log.d(TAG2, "MBProgressHUDActivity2::CheckOnlineStatus");
		
		boolean tResult;
		
		ConnectivityManager tConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo tNetInfo = tConnMgr.getActiveNetworkInfo();
		if ((tNetInfo != null) && (tNetInfo.isConnected() == true))
		{
			Log.d(TAG, "Online Status : Intetnet connection available!");
			tResult = true;
		}
		else
		{
			Log.d(TAG, "Online Status : No Internet connection!");
			
			//	Set Text
			SetText("Starting up!");
			
			// 1. Instantiate an AlertDialog.Builder with its constructor
			AlertDialog.Builder tDialogBuilder = new AlertDialog.Builder(this);
			
			// 2. Chain together various setter methods to set the dialog characteristics
			tDialogBuilder.setTitle("Warning");
			tDialogBuilder.setMessage("No Internet connection available!");
			tDialogBuilder.setCancelable(false);
			tDialogBuilder.setPositiveButton("OK",
				    								new DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dialog, int id)
														{
															//	Restart Boot strap async task for check online status
															mStartBootAsyncTask2 = new StartBootAsyncTask2(new Messenger(mHandler), mBootConnectionTimeout, mBootReadTimeout, "", false, false);
		                				    	            mStartBootAsyncTask2.execute(mURLName, mCMSURL);
														}
													}
				      									);
			
			// 3. Get the AlertDialog from create()
			AlertDialog tDialog = tDialogBuilder.create();
			tDialog.show();
			
			//	Return result
			tResult = false;
		}
		return tResult;
	}
	
	/**
	 * Tries the logo among the first aMax table entries and, if decoding runs out of memory,
	 * retries with one entry fewer, down to one, after which the logo stays unset. Example: on a
	 * 1080-wide screen aMax 4 selects the 1536 image; if that fails, aMax 3 finds no entry wide
	 * enough and falls back to the 768 image.
	 */
	private void SetScreenLogo(final int aMax)
	{
		try
		{
			mImageLogo.setImageDrawable(GetScreenLogo(aMax));
		}
		catch (OutOfMemoryError e)
		{
			if (aMax > 1)
			{
				SetScreenLogo(aMax - 1);
			}
		}
	}
	
	private Drawable GetScreenLogo(final int aMax)
	{
		Log.d(TAG, "MBProgressHUDActivity:GetScreenLogo");
		
		//	Get size of the current screen
		Display tDisplay = getWindowManager().getDefaultDisplay();
		Point tSize = new Point();
		tDisplay.getSize(tSize);
		int tWidth = tSize.x;
		int tHeight = tSize.y;
		
		//	Select the correct image to show
		Log.d(TAG, "Size Detected : " + tWidth + "x" + tHeight);
		// Default when no entry among the first aMax is wide enough: the widest one allowed.
		int tSelect = aMax - 1;
		for (int i = 0; i < aMax; ++i)
		{
			//	Give an appropriate image
			if (tWidth <= mScreenInfo[i].GetWidth())
			{
				tSelect = i;
				break;
			}
		}
	   	String tImgName = mScreenInfo[tSelect].GetDrawableName();
	   	Log.d(TAG, "Screen logo img selected : " + tImgName);
	   
	   	//	Update image in the UI
		int drawableResourceId = DisneyPhotoFinishANEExtension.Context.getResourceId(tImgName);
		return getResources().getDrawable(drawableResourceId);
	}
	
	private void SendMessage(int aMsgCode)
	{
		/***********************************************
		 * Send a message to the calling activity
		 ***********************************************/
		
		//	Create a new message
		Message tMessage = Message.obtain();
		// replyTo lets the caller answer straight to this activity's handler.
		tMessage.replyTo = new Messenger(mHandler);
		tMessage.what = aMsgCode;
		
		//	Send the message
		try
		{
			mMessenger.send(tMessage);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	private void Hide()
	{
		Log.d(TAG, "MBProgressHUDActivity::Hide()");
		Log.d(TAG2, "MBProgressHUDActivity2::Hide()");
		
		//	Say goodbye to caller activity
		SendMessage(MSG_CHANGE_TEXT);
		
		//	Destroy the activity
		if (mMyActivity != null)
		{
			Log.d(TAG, "MBProgressHUDActivity::Hide - Finish the activity");
			mMyActivity.finish();
		}
		else
		{
			Log.d(TAG, "MBProgressHUDActivity::Hide - Activity is null");
		}
	}
	
	/**
	 * Left empty so the back key cannot close the loading screen.
	 */
	public void onBackPressed()
	{
		//	Disable Back key
	}
	
	/**
	 * Does nothing after onDestroy has cleared mMyActivity, or when the layout has no text view.
	 */
	public void SetText(final String aText)
	{
		if (mMyActivity != null)
		{
			if (mTextView != null)
			{
				mTextView.setText(aText);
			}
		}
	}
	
	protected void onDestroy()
	{
		Log.d(TAG, "MBProgressHUDActivity::onDestroy()");
		Log.d(TAG2, "MBProgressHUDActivity2::onDestroy()");
		
		//	Cancel the async task
		if ((mMyActivity != null) && (mMyActivity == this))
		{
			if (mStartBootAsyncTask2 != null)
			{
				mStartBootAsyncTask2.cancel(true);
			}
			mMyActivity = null;
		}
		
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message aMessage)
	{
		/***********************************************
		 * Handle incoming message from the caller activity
		 ***********************************************/
		
		boolean tResult = false;
		
		// Returns true only for the two known codes, so any other message counts as unhandled.
		switch (aMessage.what)
		{
			case MSG_HIDE:
			{
				Log.d(TAG, "MBProgressHUDActivity : " + "MSG_HIDE - Someone ask to hide my activity.");
				Hide();
				tResult = true;
				break;
			}
			case MSG_CHANGE_TEXT:
			{
				//	Extract new text to display
				Log.d(TAG, "MBProgressHUDActivity : " + "MSG_CHANGE_TEXT - Someone ask to update my text.");
				// The new text must come as a String in obj; another type throws
				// ClassCastException, and null empties the text view.
				String aTextToUpdate = (String)aMessage.obj;
				
				//	Update text to display
				SetText(aTextToUpdate);
				tResult = true;
				break;
			}
		}
		return tResult;
	}
}
