/*
 * Loading screen activity shown while the extension starts. onCreate reads its layout and view ids
 * through DisneyPhotoFinishANEExtension.Context, then reads from the intent extras the loading
 * text, a first-boot flag and a Messenger for the launching side. On first boot it shows a logo
 * chosen by screen width and reads the CMS URL and timeouts from manifest meta-data. It then
 * starts a StartBootAsyncTask that reports back through a Messenger on this activity's Handler.
 * Each onCreate ends by sending MSG_HIDE to the launching side's Messenger. Messages arriving on
 * the Handler are dispatched by handleMessage: MSG_HIDE finishes the activity and MSG_CHANGE_TEXT
 * replaces the loading text.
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

public class MBProgressHUDActivity extends Activity implements Handler.Callback 
{
	static final public String TAG =  "DisneyFinishANE";
	/**
	 * Message codes used on both Messengers; only their distinctness matters to handleMessage.
	 */
	static final public int 	MSG_HIDE 				= 0x03E8;//ID for the message to send to our activity to hide the activity.
	static final public int 	MSG_CHANGE_TEXT 		= 0x044C;//ID for the message to send to our activity to update its text.
	
	/**
	 * Set to this in onCreate and cleared in onDestroy; SetText and Hide check it, so they do
	 * nothing once the activity is destroyed.
	 */
	private Activity		mMyActivity 			= null;
	private TextView 		mTextView 				= null;
	private ImageView 		mImageLogo				= null;
	private RelativeLayout	mRootLayout				= null;
	
	private StartBootAsyncTask mStartBootAsyncTask 	= null;
	
	/**
	 * Created in onCreate with this activity as callback, so messages sent to any Messenger
	 * wrapping it arrive in handleMessage.
	 */
	private Handler		mHandler; 
	private String 		mURLName = "";
	private String 		mCMSURL	 = "";
	/**
	 * Stay -1 if the meta-data lookup fails; otherwise hold milliseconds converted from the
	 * manifest's seconds.
	 */
	private int 	mBootConnectionTimeout 	= -1;
	private int 	mBootReadTimeout 		= -1;
	
	/**
	 * Pairs a drawable resource name with the screen size that logo is meant for.
	 */
	private class ScreenInfo
	{
		private String mDrawableName 	= "";
		private Point  mDimension		= null;
		
		public ScreenInfo(String aDrawableName, Point aDimension)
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
	}
	
	/**
	 * Ordered by ascending width, which GetScreenLogo relies on to pick the first entry at least
	 * as wide as the screen.
	 */
	private final ScreenInfo[] mScreenInfo =
	{
		new ScreenInfo("drawable.default320x480",    new Point(320, 480)),
		new ScreenInfo("drawable.default640x1136",   new Point(640, 1136)),
		new ScreenInfo("drawable.default768x1024",   new Point(768, 1024)),
		new ScreenInfo("drawable.default1536x2048",  new Point(1536, 2048)),
	};
	
	/**
	 * Messenger of the launching side, taken from the intent extras; SendMessage always targets
	 * it.
	 */
	private Messenger mMessenger;
	
	@Override
	public void onCreate(Bundle aSavedInstanceState) 
	{
		super.onCreate(aSavedInstanceState);
		
		Log.d(TAG, "MBProgressHUDActivity::onCreate(" + aSavedInstanceState + ")");
		
		//	--------------------------
		//	    Get RESOURCES ID
		//	--------------------------
		final int 	tViewId 		= DisneyPhotoFinishANEExtension.Context.getResourceId("layout.activity_progress");
		// Ids are resolved by name through the extension's context, so
		// DisneyPhotoFinishANEExtension.Context must already be set by createContext.
		final int 	tTextId 		= DisneyPhotoFinishANEExtension.Context.getResourceId("id.LoadingTextView");		
		final int   tImgId			= DisneyPhotoFinishANEExtension.Context.getResourceId("id.ImageLogo");		
		final int   tRootLayoutId	= DisneyPhotoFinishANEExtension.Context.getResourceId("id.Root");
		
		setContentView(tViewId);
		
		//	--------------------------
		//	    Get GUI component
		//	--------------------------
		mTextView    = (TextView)    			findViewById(tTextId);
		mImageLogo 	 = (ImageView)    			findViewById(tImgId);
		mRootLayout  = (RelativeLayout) 		findViewById(tRootLayoutId);
		
		//	--------------------------
		//	    Get Informations
		//	--------------------------
		final Bundle tExtras = getIntent().getExtras();
		final String tLoadingText 	= tExtras.getString("com.solderel.disneyphotofinishane.LoadingText");
		// Bundle.getBoolean returns false when the key is absent, which takes the non-boot branch.
		final boolean tIsBooting 	= tExtras.getBoolean("com.solderel.disneyphotofinishane.IsFirstBoot");
		
		mMyActivity = this;
		mHandler = new Handler(this);
		

		mMessenger = tExtras.getParcelable("com.solderel.disneyphotofinishane.ContextMessenger");
		
		Log.d(TAG, "Progress Loading Text = " + tLoadingText);
		
		//	---------------------------
  	    //  Set the loading text
  	    //	---------------------------
  	    SetText(tLoadingText);
  	    
		if (tIsBooting)
		{
	  	    //	---------------------------
	  	    //  Set Screen Logo
	  	    //	---------------------------
			mImageLogo.setVisibility(View.VISIBLE);
			// Passing the full length makes all four logos candidates; SetScreenLogo lowers the
			// limit if decoding runs out of memory.
			SetScreenLogo(mScreenInfo.length);
			mRootLayout.setBackgroundColor(Color.BLACK);
		
			//	---------------------------
		    //  Begin Config Scan
		    //	---------------------------
		    Log.d(TAG, "----------------------------");
		    Log.d(TAG, "-------- BeginConfigScan:  ");
		    Log.d(TAG, "----------------------------");
		    
		    // Seconds since the epoch are used as a rnd query value so each boot request URL
		    // differs, for example rnd=1000000 gives startup.js?rnd=1000000.
		    final long tTimeSince1970  = System.currentTimeMillis() / 1000L;
		    try
		    {
		    	Bundle tBundle = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		    	mCMSURL = tBundle.getString("CMS_URL");
		    	
		    	// The path is appended directly to CMS_URL, so that value must end with the path
		    	// separator.
		    	mURLName = mCMSURL + "bootstrap/startup.js?rnd=" + tTimeSince1970;
		    	// Manifest values are in seconds, for example 10 becomes 10000 ms; Bundle.getInt
		    	// gives 0 for a missing key.
		    	mBootConnectionTimeout = tBundle.getInt("BootConnectionTimeout") * 1000;
		    	mBootReadTimeout =  tBundle.getInt("BootReadTimeout") * 1000;
		    }
		    catch (PackageManager.NameNotFoundException tError)
		    {
		    	Log.d(TAG, "ERROR - Can't get meta-data in the manifest.");
		    	tError.printStackTrace();
		    }
		    
		    Log.d(TAG, "BOOTSTRAP URL : " + mURLName);
		    
		    //	---------------------------
	  	    //  This is the First Boot 
	  	    //	---------------------------
		    
		    mStartBootAsyncTask = new StartBootAsyncTask(new Messenger(mHandler), mBootConnectionTimeout, mBootReadTimeout);

		    // The task gets its own Messenger on mHandler so it can post messages back to this
		    // activity; it receives the bootstrap URL and the CMS base URL as parameters.
		    mStartBootAsyncTask.execute(mURLName, mCMSURL);
		}
		else
		{
	  	    //	---------------------------
	  	    //  Hide Screen Logo
	  	    //	---------------------------
			mImageLogo.setVisibility(View.INVISIBLE); 
			mImageLogo.setImageDrawable(null);
		}
		
		// Sent in both branches, with replyTo pointing at this activity's own Handler.
		SendMessage(MSG_HIDE);
	}
	
	/**
	 * Returns true when an active network is connected; otherwise it shows a dialog that cannot be
	 * cancelled and returns false, and pressing OK starts the boot task again.
	 */
	@SuppressWarnings("deprecation")
	private boolean CheckOnlineStatus()
	{
		Log.d(TAG, "Check Online Status");
		
		boolean tIsOnline;
		ConnectivityManager tConnMgr;
		NetworkInfo tNetInfo;
		tConnMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		tNetInfo = tConnMgr.getActiveNetworkInfo();
		
		if(tNetInfo != null && tNetInfo.isConnected())
		{
			Log.d(TAG, "Online Status : Intetnet connection available!");
			tIsOnline = true;
		}
		else
		{
			Log.d(TAG, "Online Status : No Internet connection!");
			SetText("Starting up!");
			
			final AlertDialog.Builder tDialogBuilder = new AlertDialog.Builder(this);			
			tDialogBuilder.setTitle("Warning");
			tDialogBuilder.setMessage("No Internet connection available!");
			tDialogBuilder.setCancelable(false);
			tDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) 
				{
					// A new task object is built because an AsyncTask instance can be executed
					// only once.
					mStartBootAsyncTask = new StartBootAsyncTask(new Messenger(mHandler), mBootConnectionTimeout, mBootReadTimeout);

				    mStartBootAsyncTask.execute(mURLName, mCMSURL);
				}			
			});
			
			final AlertDialog tDialog = tDialogBuilder.create();
			tDialog.show();
			
			tIsOnline = false;			
		}
		
		return tIsOnline;
	}
	
	/**
	 * On OutOfMemoryError it retries with one fewer candidate, for example 4, then 3, 2 and 1; if
	 * the single smallest logo also fails, no logo is set.
	 */
	private void SetScreenLogo(final int aMax)
	{
		try
		{
			mImageLogo.setImageDrawable(GetScreenLogo(aMax));
		}
		catch (OutOfMemoryError e) //Java Error
		{
			// Retry with the next smaller logo
			if (aMax > 1)
			{
				SetScreenLogo(aMax - 1);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private Drawable GetScreenLogo(final int aMax)
	{
		Log.d(TAG, "MBProgressHUDActivity:GetScreenLogo");
		
		//Detect screen Size
		final Display tDisplay = getWindowManager().getDefaultDisplay();
		
		Point tSize = new Point();
		tDisplay.getSize(tSize);
		
		final int tWidth = tSize.x;
		final int tHeight = tSize.y;
		
		Log.d(TAG, "Size Detected : " + tWidth + "x" + tHeight);
		
		//--------- Find the closest logo according to screen width
		int tSelect = aMax - 1;
		for(int i = 0; i < aMax; ++i)
		{
			if(tWidth <= mScreenInfo[i].GetWidth())
			{
				tSelect =  i;
				break;
			}
		}
		
		final String tImgName = mScreenInfo[tSelect].GetDrawableName();
		
		Log.d(TAG, "Screen logo img selected : " + tImgName);

		final int tDrawableId = DisneyPhotoFinishANEExtension.Context.getResourceId(tImgName);
		
		return getResources().getDrawable(tDrawableId);
	}
	
	private void SendMessage(final int aMsgCode)
	{
		Message tMessage = Message.obtain();
		// replyTo lets the receiver answer on this activity's Handler.
		tMessage.replyTo = new Messenger(mHandler);
		tMessage.what = aMsgCode;
		
		try
		{
		    mMessenger.send(tMessage);
		}
		catch (RemoteException e)
		{
		    e.printStackTrace();
		}
	}
	
	// This method hide the progress window. To be use by the Handler of this activity.
	private void Hide()
	{
		Log.d(TAG, "MBProgressHUDActivity::Hide()");
		
		// The launching side is told to change text before the activity finishes; the message
		// carries no obj.
		SendMessage(MSG_CHANGE_TEXT);
		
	    //	---------------------------
	    //  Test if the activity still exit
	    //	---------------------------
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
	 * Does nothing after onDestroy or before the TextView has been found.
	 */
	public void SetText(final String aText)
	{
		//Test if the activity still exit
		if ((mMyActivity != null) && (mTextView != null))
		{
			mTextView.setText(aText);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.d(TAG, "MBProgressHUDActivity::onDestroy()");
		
		//Test if the activity still exit and if we were destroyed (not the post created activity)
		if ((mMyActivity != null) && (mMyActivity == this))
		{
			if (mStartBootAsyncTask != null)
			{
				// cancel(true) may interrupt the running boot task so it stops once this activity
				// is gone.
				mStartBootAsyncTask.cancel(true);
			}
			
			mMyActivity = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns false for unknown codes, so the Handler falls back to its own handleMessage for
	 * them.
	 */
	public boolean handleMessage(Message aMessage) 
	{
		boolean tHandled = true;
		
		switch(aMessage.what)
		{
			case MSG_HIDE:
				Log.d(TAG, "MBProgressHUDActivity : MSG_HIDE - Someone ask to hide my activity.");
				
				Hide();
				
				break;
		
			case MSG_CHANGE_TEXT:
				Log.d(TAG, "MBProgressHUDActivity : MSG_CHANGE_TEXT - Someone ask to update my text.");

				// The sender must put a String in obj, or the cast throws.
				String tTextToUpdate = (String) aMessage.obj;
				SetText(tTextToUpdate);
				break;
				
			default:
				tHandled = false;
				break;			
		}
		
		return tHandled;
	}		
	
	/**
	 * Overridden without calling super, so the back button cannot dismiss the loading screen.
	 */
	@Override
	public void onBackPressed()
	{
	       // disable the back button
	}
}
