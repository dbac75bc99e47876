/*
 * Exposes native functions to an AIR application through the function map returned by
 * getFunctions. Each entry reads its arguments from the FREObject array, then shows a dialog,
 * starts a loading activity, starts a background task or changes the system bars. The loading view
 * is a separate activity that receives a Messenger on this context's Handler. The two sides
 * exchange MSG_LOADING_VIEW_READY and MSG_LOADING_VIEW_HIDE, so a hide request that arrives before
 * the activity has reported in is held and sent later. A lazily registered BroadcastReceiver turns
 * "MessageDispatcher.Event" broadcasts into status events on the extension context, and dispose
 * unregisters it.
 */
package com.solderel.disneyphotofinishane;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.AudibleMagic.MFMediaIDJNI.MFMediaIDJNI;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.solderel.filesystemane.MessageDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DisneyPhotoFinishANEContext extends FREContext implements Handler.Callback 
{
    //////////
    //-
    //- APPLICATION-GLOBAL CONSTANTS
    //-
    //////////
	public static final String	TAG							= "DisneyFinishANE";
	/**
	 * Second log tag, used for the entry traces of the functions and helpers.
	 */
	public static final String	TAG2						= "PCOU";
	
	/**
	 * Fallback folder for the engine config, relative to the app files directory.
	 * BeginAudibleMagicScan checks the updated folder on the next line first.
	 */
	public static final String	MAIN_BUNDLE_AUDIBLE_FOLDER	= "cache/assets/assets";
	public static final String	UPDATED_AUDIBLE_FOLDER		= "assets";
	public static final String	AUDIBLE_FILENAME			= "AudibleMagic.config";
	
	/**
	 * Name of the private SharedPreferences file shared by the three preference helpers at the end
	 * of this class.
	 */
	public static final String PREFERENCES_NAME 		= "PhotoFinishPreferences";
	public static final String PREFERENCES_KEY_LAST_UPDATED 	= "LastUpdated";
	
	
    
    //////////
    //-
    //- MESSAGE CODES
    //-
    //////////
	public static final int MSG_LOADING_VIEW_READY  = 1000;
	/**
	 * READY arrives from the loading activity carrying its replyTo Messenger, and the same code is
	 * sent back to it as the close request. HIDE only clears the active flag.
	 */
	public static final int MSG_LOADING_VIEW_HIDE   = 1100;
	
	//
	//+ Private Members
	//
	private boolean mIsNeedToCloseLoadingView = false;
	/**
	 * When true, InitiateLoadingView does nothing. It is set when the activity is started and
	 * cleared only by MSG_LOADING_VIEW_HIDE. The flag above it records a hide request made before
	 * the activity's Messenger was known.
	 */
	private boolean mIsLoadingViewActive = false;
	
	/**
	 * Null until the first of CheckForUpdates, Updates, ShowLaunchView or BeginAudibleMagicScan
	 * runs. Only then is the receiver registered.
	 */
	private BroadcastEventDispatcher mBroadcastReceiverEventDispatcher = null;
	
	//##########
	// Processing will be taken care of by AudibleMagicAsyncTask
	//##########
	private MFMediaIDJNI 		mAudibleMagic 			= null;
    /**
     * 0 means no media ID exists yet, and the next scan then repeats the initialization.
     */
    private long 				mAudibleMediaID 		= 0;
    /**
     * Holds only the most recent scan task. Each scan replaces the reference with a new task.
     */
    private AudibleMagicAsyncTask mAudibleMagicAsyncTask 	= null;
	
	/**
	 * Filled once in the constructor and returned as is by getFunctions.
	 */
	private HashMap<String, FREFunction>	mMapFunctions	= new HashMap<String, FREFunction>();
	/**
	 * Learned from the replyTo of MSG_LOADING_VIEW_READY. It is null before the activity reports
	 * in and after a close request has been sent.
	 */
	private Messenger mMBProgressHUDActivityMessenger;
	/**
	 * Built with this class as its callback. The Handler binds to the Looper of the thread that
	 * constructs the context, so handleMessage runs on that thread.
	 */
	private Handler mHandler = new Handler(this);
	
	//
	//+ Constructor
	//
	public DisneyPhotoFinishANEContext()
	{
	    //Load the native libraries.
        String tLibToLoad = "";
        
        // Loads curl before mfcbr. If curl fails, mfcbr is not attempted. The failure is only
        // logged with the name that failed, so the context is still built.
        try {
        	tLibToLoad = "curl";
	        System.loadLibrary(tLibToLoad);
	        tLibToLoad = "mfcbr";
	        System.loadLibrary(tLibToLoad);
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.d(TAG, "Could not load library: " + tLibToLoad);
        }
		//-----
		// Register ANE extension calls
	    //-----
		
		
		//-----
		// FireNativeAlert
		//-----
		mMapFunctions.put("FireNativeAlert", new DisneyPhotoFinishANEFunction("FireNativeAlert")
		{
			@Override
			protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
			{
				Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::FireNativeAlert()");
				// Expects three string arguments: title, message and button text. A shorter array
				// throws out of Call.
				String tTitle 		= aArgs[0].getAsString();
				String tMessage		= aArgs[1].getAsString();
				String tTextButton 	= aArgs[2].getAsString();
				
				Activity tActivity = aContext.getActivity();
				
				AlertDialog.Builder tDialogBuilder = new AlertDialog.Builder(tActivity);
				tDialogBuilder.setTitle(tTitle);
				tDialogBuilder.setMessage(tMessage);
				// Cannot be dismissed with back or an outside tap. The empty listener still closes
				// the dialog, because AlertDialog buttons dismiss on click.
				tDialogBuilder.setCancelable(false);
				tDialogBuilder.setPositiveButton(tTextButton, new DialogInterface.OnClickListener() 
            	{
                	public void onClick(DialogInterface dialog, int id) 
                	{
                	}
                });
				
				AlertDialog tDialog = tDialogBuilder.create();
				tDialog.show();

				return null;
			}
			
			
		});
		//-----
		// CheckForUpdates
		//-----
		mMapFunctions.put("CheckForUpdates", new DisneyPhotoFinishANEFunction("CheckForUpdates")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::CheckForUpdates()");
                Log.d(TAG2, "DisneyPhotoFinishANEContext::CheckForUpdates()");
                
                // The receiver is created lazily, at most once per context, by whichever of
                // CheckForUpdates, Updates, ShowLaunchView or BeginAudibleMagicScan runs first.
                if(mBroadcastReceiverEventDispatcher == null)
                {
                    // Registered on the activity of the static extension context, not on aContext.
                    // dispose unregisters it from that same activity.
                    mBroadcastReceiverEventDispatcher = new BroadcastEventDispatcher(DisneyPhotoFinishANEExtension.Context.getActivity());
                }
                
                String tLoadingText                = aArgs[0].getAsString();
                String tDevice                     = aArgs[1].getAsString();
                String tRetina                     = aArgs[2].getAsString();
                
                Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::InitiateLoadingView() from CheckForUpdates");
                // The flags passed are (IsBoot, IsCheckUpdates, IsUpdates) = (false, true, false).
                // Updates passes (false, true, true) plus a date, ShowLaunchView passes (true,
                // false, false) and plain loading views pass all false.
                InitiateLoadingView(aContext, tLoadingText, "", tDevice, tRetina, false, true, false);

                return null;
            }
        });
		//-----
		// Updates
		//-----
		mMapFunctions.put("Updates", new DisneyPhotoFinishANEFunction("Updates")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::Updates()");
                Log.d(TAG2, "DisneyPhotoFinishANEContext::Updates()");
                
                if(mBroadcastReceiverEventDispatcher == null)
                {
                    mBroadcastReceiverEventDispatcher = new BroadcastEventDispatcher(DisneyPhotoFinishANEExtension.Context.getActivity());
                }
                
                String tLoadingText             = aArgs[0].getAsString();
                String tDate                    = aArgs[1].getAsString();
                String tDevice                  = aArgs[2].getAsString();
                String tRetina                  = aArgs[3].getAsString();
                
                Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::InitiateLoadingView() from Updates");
                // Differs from CheckForUpdates only by forwarding a date argument and setting
                // IsUpdates.
                InitiateLoadingView(aContext, tLoadingText, tDate, tDevice, tRetina, false, true, true);

                return null;
            }
        });
		//-----
		// ShowLaunchView and HideLaunchView
		//-----
		mMapFunctions.put("ShowLaunchView", new DisneyPhotoFinishANEFunction("ShowLaunchView")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::ShowLaunchView()");
                Log.d(TAG2, "DisneyPhotoFinishANEContext::ShowLaunchView()");
                
                if(mBroadcastReceiverEventDispatcher == null)
                {
                    mBroadcastReceiverEventDispatcher = new BroadcastEventDispatcher(DisneyPhotoFinishANEExtension.Context.getActivity());
                }
                
                // The loading text argument is read but not used
                String tLoadingText             = aArgs[0].getAsString();
                String tDevice                  = aArgs[1].getAsString();
                String tRetina                  = aArgs[2].getAsString();
                
                // Uses a fixed loading text in place of the first argument, with the boot flag
                // set.
                InitiateLoadingView(aContext, "Checking for updates...", "", tDevice, tRetina, true, false, false);
                
                return null;
            }
        });
		mMapFunctions.put("HideLaunchView", new DisneyPhotoFinishANEFunction("HideLaunchView")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::HideLaunchView()");
                Log.d(TAG2, "DisneyPhotoFinishANEContext::HideLaunchView()");
                
                // HideLaunchView and HideLoadingView both go through HideLoadingActivity, so
                // either one closes whichever loading view is active.
                HideLoadingActivity();
                
                return null;
            }
        });
		//-----
		// ShowLoadingView and HideLoadingView
		//-----
		mMapFunctions.put("ShowLoadingView", new DisneyPhotoFinishANEFunction("ShowLoadingView")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::ShowLoadingView()");
                Log.d(TAG2, "DisneyPhotoFinishANEContext::ShowLoadingView()");
                
                String tLoadingText             = aArgs[0].getAsString();
                
                Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::InitiateLoadingView() from ShowLoadingView");
                InitiateLoadingView(aContext, tLoadingText, "", "", "", false, false, false);
                
                return null;
            }
        });
		mMapFunctions.put("HideLoadingView", new DisneyPhotoFinishANEFunction("HideLoadingView")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::HideLoadingView()");
                Log.d(TAG2, "DisneyPhotoFinishANEContext::HideLoadingView()");
                
                HideLoadingActivity();
                
                return null;
            }
        });
		//-----
		// HideAllUIBar
		//-----
		mMapFunctions.put("HideAllUIBar", new DisneyPhotoFinishANEFunction("HideAllUIBar")
		{
		    @Override
		    @SuppressLint("InlinedApi")
		    protected FREObject Call(FREContext aContext, FREObject[] the_args) throws Exception
		    {
		        Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::HideAndroidUIBar()");
		        Log.d(TAG2, "DisneyPhotoFinishANEContext::HideAndroidUIBar()");
		        
		        //Remove status bar before Jelly Bean.
		        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		        {
		            // Before API 16 the window itself is made fullscreen. From API 16 the action
		            // bar is hidden instead, when the activity has one.
		            aContext.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        } else {
		            //Remove action bar for Jelly Bean and later.
		            android.app.ActionBar ab = aContext.getActivity().getActionBar();
		            if(ab != null) { ab.hide(); }
		        }
		        
		        //Hide the navigation bar, and the status bar too from Jelly Bean on.
		        int uiOptions = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		        // On API 15 this gives only HIDE_NAVIGATION. On API 16 and later FULLSCREEN is
		        // OR-ed in, which also hides the status bar.
		        aContext.getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		        
		        return null;
		    }
		});
		//-----
		// SendShoutout
		//-----
		mMapFunctions.put("SendShoutout", new DisneyPhotoFinishANEFunction("SendShoutout")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::SendShoutout()");
                Log.d(TAG2, "DisneyPhotoFinishANEContext::SendShoutout()");
                
                //Offload to task
                ShoutOutAsyncTask tShoutOutAsyncTask = new ShoutOutAsyncTask(aArgs);
                // The raw FREObject arguments go to the task's constructor, and execute is given
                // no parameters.
                tShoutOutAsyncTask.execute();

                return null;
            }
        });
		//-----
		// BeginAudibleMagicScan
		//-----
		mMapFunctions.put("BeginAudibleMagicScan", new DisneyPhotoFinishANEFunction("BeginAudibleMagicScan")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                Log.d(TAG, "ENTER DisneyPhotoFinishANEContext::BeginAudibleMagicScan()");
                Log.d(TAG2, "DisneyPhotoFinishANEContext::BeginAudibleMagicScan()");
                
                if(mBroadcastReceiverEventDispatcher == null)
                {
                    mBroadcastReceiverEventDispatcher = new BroadcastEventDispatcher(DisneyPhotoFinishANEExtension.Context.getActivity());
                }
                
                // First argument is the expected identifier, second is the pack identifier that a
                // successful scan reports back.
                String tAudibleID                    = aArgs[0].getAsString();
                String tPackID                       = aArgs[1].getAsString();
                
                File    tFileApp            = aContext.getActivity().getFilesDir();
                String     tApplicationPath     = tFileApp.getAbsolutePath();
                String     tAudibleFilePath     = tApplicationPath + File.separator + UPDATED_AUDIBLE_FOLDER + File.separator + AUDIBLE_FILENAME;
                
                File     tFileAudible     = new File(tAudibleFilePath);
                
                // For files directory /data/x/files, this checks
                // /data/x/files/assets/AudibleMagic.config first and otherwise uses
                // /data/x/files/cache/assets/assets/AudibleMagic.config.
                if (tFileAudible.exists())
                {
                    // leave as is
                }
                else
                {
                    // no updated config file, fall back to the bundled one
                    tAudibleFilePath = tApplicationPath + File.separator + MAIN_BUNDLE_AUDIBLE_FOLDER + File.separator + AUDIBLE_FILENAME;
                }
                
                Log.d(TAG, "Config File Used: " + tAudibleFilePath);
                
                // The engine is created once per context. Later scans reuse it, along with the
                // media ID and the config path chosen on the first scan. If MediaIDCreate throws,
                // mAudibleMediaID stays 0, and the next scan tries again.
                if (mAudibleMagic == null || mAudibleMediaID == 0)
                {
                    //////////
                    //-
                    //- INITIALIZE AUDIBLE MAGIC
                    //-
                    //////////
                    Log.d(TAG, "----------------------------");
                    Log.d(TAG, "--------  AUDIBLE MAGIC INITIALIZATION ---------");

                    mAudibleMagic = new MFMediaIDJNI();
                    
                    // Points the engine's private data at the app files directory before
                    // MediaIDCreate runs.
                    mAudibleMagic.MediaIDSetPrivateDataFolder(tApplicationPath);
                    
                    try
                    {
                        // create the media lookup object with the appropriate config file
                        mAudibleMediaID = mAudibleMagic.MediaIDCreate(tAudibleFilePath);

                        Log.d(TAG, "--------  INITIALIZATION:   SUCCESS ---------");
                    }
                    catch (Exception tError)
                    {
                        Log.d(TAG, "--------  INITIALIZATION:   ERROR ---------");
                        Log.d(TAG, "Error : " + tError.getMessage());

                        tError.printStackTrace();
                    }
                    
                    Log.d(TAG, "----------------------------");
                }
                
                // Show dialog
                InitiateLoadingView(aContext, "Listening", "", "", "", false, false, false);


                //
                //+
                //+ Processing will be taken care of by AudibleMagicAsyncTask
                //+
                //
                mAudibleMagicAsyncTask = new AudibleMagicAsyncTask(aContext.getActivity(), mAudibleMagic, mAudibleMediaID);
                mAudibleMagicAsyncTask.execute(tAudibleID, tPackID);
                

                return null;
            }
        });
	}
	
    /**
     * Starts the loading activity only when none is active. It also clears any pending close, so a
     * stale hide request cannot close the new view. The Messenger extra wraps mHandler, and the
     * activity uses it to send READY and HIDE back to handleMessage.
     */
    private void InitiateLoadingView(FREContext aContext, String aLoadingText, String aDate, String aDevice, String aRetina, boolean IsBoot, boolean IsCheckUpdates, boolean IsUpdates)
    {
        if(!mIsLoadingViewActive)
        {
            Log.d(TAG2, "DisneyPhotoFinishANEContext::InitiateLoadingView()");
            
            mIsNeedToCloseLoadingView   = false;
            mIsLoadingViewActive        = true;
            Activity tActivity = aContext.getActivity();
            
            Intent tIntent = new Intent(tActivity, MBProgressHUDActivity2.class);
            tIntent.putExtra("com.solderel.disneyphotofinishane.ContextMessenger", new Messenger(mHandler));
            tIntent.putExtra("com.solderel.disneyphotofinishane.LoadingText", aLoadingText);
            tIntent.putExtra("com.solderel.disneyphotofinishane.Date", aDate);
            tIntent.putExtra("com.solderel.disneyphotofinishane.Device", aDevice);
            tIntent.putExtra("com.solderel.disneyphotofinishane.Retina", aRetina);
            tIntent.putExtra("com.solderel.disneyphotofinishane.IsFirstBoot", IsBoot);
            tIntent.putExtra("com.solderel.disneyphotofinishane.IsCheckUpdates", IsCheckUpdates);
            tIntent.putExtra("com.solderel.disneyphotofinishane.IsUpdates", IsUpdates);
            
            tActivity.startActivity(tIntent);  
        }
    }
    
    /**
     * If the activity's Messenger is known, this sends READY as the close request and forgets the
     * Messenger. Otherwise it marks the close as pending. For example, Show then an immediate Hide
     * sets the flag, and the later READY triggers the close.
     */
    private void HideLoadingActivity() 
    {
        Log.d(TAG2, "DisneyPhotoFinishANEContext::HideLoadingActivity()");
        
        if(mMBProgressHUDActivityMessenger != null)
        {
            SendMessage(mMBProgressHUDActivityMessenger, MSG_LOADING_VIEW_READY);
            
            mMBProgressHUDActivityMessenger = null;
        }
        else
        {
            mIsNeedToCloseLoadingView = true;
        }
    }

	@Override
	public void dispose() 
	{
		Log.d(TAG, "DisneyPhotoFinishANEContext::dispose()");
		Log.d(TAG2, "DisneyPhotoFinishANEContext::dispose()");
		
		// Unregisters only when the receiver was created, and from the same extension activity it
		// was registered on. The field keeps its reference afterwards.
		if(mBroadcastReceiverEventDispatcher != null)
		{
            mBroadcastReceiverEventDispatcher.Unregister(DisneyPhotoFinishANEExtension.Context.getActivity());
		}
	}

	@Override
	public Map<String, FREFunction> getFunctions() 
	{
		Log.d(TAG, "DisneyPhotoFinishANEContext::getFunctions()");
		// Returns the map itself.
		return mMapFunctions;
	}
	
	private class BroadcastEventDispatcher extends BroadcastReceiver 
    {
        /**
         * Positions of the event name and the message in the list that
         * MessageDispatcher.GetParamList returns.
         */
        private final static int PARAM_EVENT   = 0;
        private final static int PARAM_MESSAGE = 1;
        
        public BroadcastEventDispatcher(Context aContext)
        {
            IntentFilter tFilter = new IntentFilter("MessageDispatcher.Event");
            // From API 33 the receiver is registered as not exported, so it receives only
            // broadcasts from within the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                aContext.registerReceiver(this, tFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                aContext.registerReceiver(this, tFilter);
            }
        }

        @Override
        public void onReceive(Context aContext, Intent aIntent) 
        {
            Log.d(TAG, "BroadcastEventDispatcher:onReceive");
            
            final ArrayList<Object> tParamList  = MessageDispatcher.GetParamList(aIntent);
            // Requires at least two entries, with Strings at both positions. Otherwise the get or
            // the cast throws in onReceive.
            final String            tEventName  = (String) tParamList.get(PARAM_EVENT);
            final String            tMessage    = (String) tParamList.get(PARAM_MESSAGE);
            
            Log.d(TAG, "BroadcastEventDispatcher Param 01 : " + tEventName);
            Log.d(TAG, "BroadcastEventDispatcher Param 02 : " + tMessage);
            
            // The event name becomes the status event's code and the message its level, for
            // example ("AUDIBLE_SCAN_COMPLETE", pack ID).
            DisneyPhotoFinishANEExtension.Context.dispatchStatusEventAsync(tEventName,  tMessage);
        }
        
        public void Unregister(Context aContext)
        {
            aContext.unregisterReceiver(this);
        }
    }
	
    private void SendMessage(Messenger aMessenger, int aMsgCode)
    {
        Message tMessage = Message.obtain();
        // The reply address lets the activity answer on this context's Handler.
        tMessage.replyTo = new Messenger(mHandler);
        tMessage.what = aMsgCode;
        try
        {
            aMessenger.send(tMessage);
        } catch (RemoteException e) 
        {
            // A failed send is only printed. HideLoadingActivity still drops the Messenger
            // afterwards.
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean handleMessage(Message aMessage) 
    {
        boolean tHandled = false;
        
        switch (aMessage.what) 
        {
            case MSG_LOADING_VIEW_READY:
                Log.d(TAG, "DisneyPhotoFinishANEContext : MSG_LOADING_VIEW_READY.");
                
                // Stores the activity's Messenger first, so that the pending close handled just
                // below finds it and sends the request right away.
                mMBProgressHUDActivityMessenger = aMessage.replyTo;
                
                if (mIsNeedToCloseLoadingView) 
                {
                    HideLoadingActivity();
                    // Cleared after the call because HideLoadingActivity, taking the Messenger
                    // branch, leaves the flag unchanged.
                    mIsNeedToCloseLoadingView = false;
                }
                
                tHandled = true;
                break;

            case MSG_LOADING_VIEW_HIDE:
                Log.d(TAG, "DisneyPhotoFinishANEContext : MSG_LOADING_VIEW_HIDE.");
                
                // Only place the active flag is cleared, which lets the next InitiateLoadingView
                // start a new activity.
                mIsLoadingViewActive = false;
                
                tHandled = true;
                break;
        }

        // Returns false for other codes, so the Handler passes them on to its own handleMessage.
        return tHandled;
    }
    
    public String GetStringPreferences(String aKey)
    {
        Log.d(TAG2, "DisneyPhotoFinishANEContext::GetStringPreferences()");
        
        // A missing key yields an empty string.
        SharedPreferences tPreferences = DisneyPhotoFinishANEExtension.Context.getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        // Reads from the same named private file that the setters write to.
        return tPreferences.getString(aKey, "");
    }
    
    public void SetStringPreferences(String aKey, String aValue)
    {
        Log.d(TAG2, "DisneyPhotoFinishANEContext::SetStringPreferences()");
        
        SharedPreferences tPreferences = DisneyPhotoFinishANEExtension.Context.getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor tEditor = tPreferences.edit();
        tEditor.putString(aKey, aValue);
        // commit writes synchronously on the calling thread. Its boolean result is not checked.
        tEditor.commit();
    }
    
    public void SetIntPreferences(String aKey, int aValue)
    {
        Log.d(TAG2, "DisneyPhotoFinishANEContext::SetIntPreferences()");
        
        SharedPreferences tPreferences = DisneyPhotoFinishANEExtension.Context.getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor tEditor = tPreferences.edit();
        tEditor.putInt(aKey, aValue);
        // Same pattern as SetStringPreferences, storing an int under the key.
        tEditor.commit();
    }
}
