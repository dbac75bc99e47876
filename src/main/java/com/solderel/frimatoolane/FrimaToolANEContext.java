/*
 * Supplies the native functions that an AIR extension context exposes to ActionScript. The
 * constructor fills a name-to-function map with anonymous function objects, and the runtime reads
 * that map through getFunctions before calling any of them by name. Each function receives the
 * context and its argument array, reaches the calling activity through the context, and returns an
 * FREObject. One function reports the platform API level, one checks a device feature chosen by
 * enum ordinal, and four read typed values from the application's manifest meta-data through a
 * shared helper. Exceptions from any function propagate to the base class wrapper, which handles
 * them.
 */
package com.solderel.frimatoolane;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

public class FrimaToolANEContext extends FREContext
{
	public static final String TAG = "FrimaToolANE";
	
	/**
	 * The ordinal of each constant is the integer the caller passes to HasSystemFeature.
	 * Inserting, removing or reordering constants therefore changes which feature a given number
	 * selects; for example, 0 is BLUETOOTH and 1 is CAMERA.
	 */
	public enum EAndroidFeature
	{ 
		ANDROID_FEATURE_BLUETOOTH,
		ANDROID_FEATURE_CAMERA,
		ANDROID_FEATURE_CAMERA_AUTOFOCUS,
		ANDROID_FEATURE_CAMERA_FLASH,
		ANDROID_FEATURE_CAMERA_FRONT,
		ANDROID_FEATURE_FAKETOUCH,
		ANDROID_FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT,
		ANDROID_FEATURE_FAKETOUCH_MULTITOUCH_JAZZHAND,
		ANDROID_FEATURE_LIVE_WALLPAPER,
		ANDROID_FEATURE_LOCATION,
		ANDROID_FEATURE_LOCATION_GPS,
		ANDROID_FEATURE_LOCATION_NETWORK,
		ANDROID_FEATURE_MICROPHONE,
		ANDROID_FEATURE_NFC,
		ANDROID_FEATURE_SCREEN_LANDSCAPE,
		ANDROID_FEATURE_SCREEN_PORTRAIT,
		ANDROID_FEATURE_SENSOR_ACCELEROMETER,
		ANDROID_FEATURE_SENSOR_BAROMETER,
		ANDROID_FEATURE_SENSOR_COMPASS,
		ANDROID_FEATURE_SENSOR_GYROSCOPE,
		ANDROID_FEATURE_SENSOR_LIGHT,
		ANDROID_FEATURE_SENSOR_PROXIMITY,
		ANDROID_FEATURE_SIP,
		ANDROID_FEATURE_SIP_VOIP,
		ANDROID_FEATURE_TELEPHONY,
		ANDROID_FEATURE_TELEPHONY_CDMA,
		ANDROID_FEATURE_TELEPHONY_GSM,
		ANDROID_FEATURE_TOUCHSCREEN,
		ANDROID_FEATURE_TOUCHSCREEN_MULTITOUCH,
		ANDROID_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT,
		ANDROID_FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND,
		ANDROID_FEATURE_USB_ACCESSORY,
		ANDROID_FEATURE_USB_HOST,
		ANDROID_FEATURE_WIFI,
		ANDROID_FEATURE_WIFI_DIRECT
	};
	
	// List of functions exposed
	private HashMap<String, FREFunction>	mMapFunctions = new HashMap<String, FREFunction>();
	
	
	/*
	 * Public interface
	 */
	
	public FrimaToolANEContext()
	{
		// Each key is the name the ActionScript side calls. The same string is given to the base
		// class only for its log messages.
		mMapFunctions.put("GetOSVersion", new FrimaToolANEFunction("GetOSVersion")
		{
			@Override
			protected FREObject Call(final FREContext aContext, final FREObject[] aArgs) throws Exception
			{
				Log.d(TAG, "ENTER FrimaToolANEContext::GetOSVersion()");
				// SDK_INT is the device's integer API level, not a version string.
				return FREObject.newObject(Build.VERSION.SDK_INT );
			}
		});
		
		mMapFunctions.put("HasSystemFeature", new FrimaToolANEFunction("HasSystemFeature")
		{
			@Override
			protected FREObject Call(final FREContext aContext, final FREObject[] aArgs) throws Exception
			{
				Log.d(TAG, "ENTER FrimaToolANEContext::HasSystemFeature()");
				
				// Stays false when no feature name is chosen, so an unmapped constant reports as
				// absent instead of failing.
				boolean tHasFeature = false;
				String  tFeatureName = "";	// Set empty to avoid unsupported feature to return true
				// The first argument is read as an int and used directly as an ordinal. A value
				// below 0, or at or above the constant count, throws an index exception, which the
				// base class catches and logs before returning null to the caller.
				EAndroidFeature tSelectFeature = EAndroidFeature.values()[aArgs[0].getAsInt()];
				
				// Maps each constant to the standard PackageManager feature string. For example,
				// argument 10 selects ANDROID_FEATURE_LOCATION_GPS and queries
				// android.hardware.location.gps.
				switch (tSelectFeature)
				{
					case ANDROID_FEATURE_BLUETOOTH:						
						tFeatureName = "android.hardware.bluetooth";
						break;
				    case ANDROID_FEATURE_CAMERA:							
				    	tFeatureName = "android.hardware.camera";
						break;
				    case ANDROID_FEATURE_CAMERA_AUTOFOCUS:					
				    	tFeatureName = "android.hardware.camera.autofocus";
						break;
				    case ANDROID_FEATURE_CAMERA_FLASH:						
				    	tFeatureName = "android.hardware.camera.flash";
						break;
				    case ANDROID_FEATURE_CAMERA_FRONT:						
				    	tFeatureName = "android.hardware.camera.front";
						break;
				    case ANDROID_FEATURE_FAKETOUCH: 					
				    	tFeatureName = "android.hardware.faketouch";
						break;
				    case ANDROID_FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT:		
				    	tFeatureName = "android.hardware.faketouch.multitouch.distinct";
						break;
				    case ANDROID_FEATURE_FAKETOUCH_MULTITOUCH_JAZZHAND:		
				    	tFeatureName = "android.hardware.faketouch.multitouch.jazzhand";
						break;
				    case ANDROID_FEATURE_LIVE_WALLPAPER:				
				    	// This entry and the two SIP entries use the android.software prefix,
				    	// unlike the hardware features.
				    	tFeatureName = "android.software.live_wallpaper";
						break;
				    case ANDROID_FEATURE_LOCATION:					
				    	tFeatureName = "android.hardware.location";
						break;
				    case ANDROID_FEATURE_LOCATION_GPS:					
				    	tFeatureName = "android.hardware.location.gps";
						break;
				    case ANDROID_FEATURE_LOCATION_NETWORK:				
				    	tFeatureName = "android.hardware.location.network";
						break;
				    case ANDROID_FEATURE_MICROPHONE:			
				    	tFeatureName = "android.hardware.microphone";
						break;
				    case ANDROID_FEATURE_NFC:							
				    	tFeatureName = "android.hardware.nfc";
						break;
				    case ANDROID_FEATURE_SCREEN_LANDSCAPE:				
				    	tFeatureName = "android.hardware.screen.landscape";
						break;
				    case ANDROID_FEATURE_SCREEN_PORTRAIT:			
				    	tFeatureName = "android.hardware.screen.portrait";
						break;
				    case ANDROID_FEATURE_SENSOR_ACCELEROMETER:				
				    	tFeatureName = "android.hardware.sensor.accelerometer";
						break;
				    case ANDROID_FEATURE_SENSOR_BAROMETER:			
				    	tFeatureName = "android.hardware.sensor.barometer";
						break;
				    case ANDROID_FEATURE_SENSOR_COMPASS:					
				    	tFeatureName = "android.hardware.sensor.compass";
						break;
				    case ANDROID_FEATURE_SENSOR_GYROSCOPE:				
				    	tFeatureName = "android.hardware.sensor.gyroscope";
						break;
				    case ANDROID_FEATURE_SENSOR_LIGHT:				
				    	tFeatureName = "android.hardware.sensor.light";
						break;
				    case ANDROID_FEATURE_SENSOR_PROXIMITY:			
				    	tFeatureName = "android.hardware.sensor.proximity";
						break;
				    case ANDROID_FEATURE_SIP:			
				    	tFeatureName = "android.software.sip";
						break;
				    case ANDROID_FEATURE_SIP_VOIP:			
				    	tFeatureName = "android.software.sip.voip";
						break;
				    case ANDROID_FEATURE_TELEPHONY:					
				    	tFeatureName = "android.hardware.telephony";
						break;
				    case ANDROID_FEATURE_TELEPHONY_CDMA:				
				    	tFeatureName = "android.hardware.telephony.cdma";
						break;
				    case ANDROID_FEATURE_TELEPHONY_GSM:	
				    	tFeatureName = "android.hardware.telephony.gsm";
						break;
				    case ANDROID_FEATURE_TOUCHSCREEN: 					
				    	tFeatureName = "android.hardware.touchscreen";
						break;
				    case ANDROID_FEATURE_TOUCHSCREEN_MULTITOUCH:			
				    	tFeatureName = "android.hardware.touchscreen.multitouch";
						break;
				    case ANDROID_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT:				
				    	tFeatureName = "android.hardware.touchscreen.multitouch.distinct";
						break;
				    case ANDROID_FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND:			
				    	tFeatureName = "android.hardware.touchscreen.multitouch.jazzhand";
						break;
				    case ANDROID_FEATURE_USB_ACCESSORY:				
				    	tFeatureName = "android.hardware.usb.accessory";
						break;
				    case ANDROID_FEATURE_USB_HOST: 					
				    	tFeatureName = "android.hardware.usb.host";
						break;
				    case ANDROID_FEATURE_WIFI: 							
				    	tFeatureName = "android.hardware.wifi";
						break;
				    case ANDROID_FEATURE_WIFI_DIRECT:				
				    	tFeatureName = "android.hardware.wifi.direct";
						break;
				    // Every one of the 35 constants has its own case, so this branch is reached
				    // only if a constant is added without a matching case.
				    default: break;
		        }
				
				// The query runs only when a name was assigned. It goes through the package
				// manager of the activity the context belongs to.
				if (tFeatureName != "")
				{
					tHasFeature = aContext.getActivity().getPackageManager().hasSystemFeature(tFeatureName);
					Log.d(TAG, "HasSystemFeature : "+ tFeatureName +" = " + tHasFeature);
				}
				
				return FREObject.newObject(tHasFeature);
			}
		});
		
		// The four meta-data functions share one shape. The first argument is the meta-data key,
		// and the value is read with the getter of the matching type from the bundle that
		// GetAppMetaDataBundle returns.
		mMapFunctions.put("GetManifestMetaDataString", new FrimaToolANEFunction("GetManifestMetaDataString")
		{
			@Override
			protected FREObject Call(final FREContext aContext, final FREObject[] aArgs) throws Exception
			{
				Log.d(TAG, "ENTER FrimaToolANEContext::GetManifestMetaDataString()");
				String tMetaDataName = aArgs[0].getAsString();
				// Bundle.getString returns null when the key is absent.
				String tMetaDataValue = GetAppMetaDataBundle(aContext).getString(tMetaDataName);
				return FREObject.newObject(tMetaDataValue);
			}
		});
		
		mMapFunctions.put("GetManifestMetaDataInt", new FrimaToolANEFunction("GetManifestMetaDataInt")
		{
			@Override
			protected FREObject Call(final FREContext aContext, final FREObject[] aArgs) throws Exception
			{
				Log.d(TAG, "ENTER FrimaToolANEContext::GetManifestMetaDataInt()");
				String tMetaDataName = aArgs[0].getAsString();
				// A missing key, or a value stored under another type, yields 0 from Bundle.getInt
				// instead of an error.
				int tMetaDataValue = GetAppMetaDataBundle(aContext).getInt(tMetaDataName);
				return FREObject.newObject(tMetaDataValue);
			}
		});
		
		mMapFunctions.put("GetManifestMetaDataBool", new FrimaToolANEFunction("GetManifestMetaDataBool")
		{
			@Override
			protected FREObject Call(final FREContext aContext, final FREObject[] aArgs) throws Exception
			{
				Log.d(TAG, "ENTER FrimaToolANEContext::GetManifestMetaDataBool()");
				String tMetaDataName = aArgs[0].getAsString();
				// A missing or differently typed key yields false here.
				boolean tMetaDataValue = GetAppMetaDataBundle(aContext).getBoolean(tMetaDataName);
				return FREObject.newObject(tMetaDataValue);
			}
		});
		
		mMapFunctions.put("GetManifestMetaDataFloat", new FrimaToolANEFunction("GetManifestMetaDataFloat")
		{
			@Override
			protected FREObject Call(final FREContext aContext, final FREObject[] aArgs) throws Exception
			{
				Log.d(TAG, "ENTER FrimaToolANEContext::GetManifestMetaDataFloat()");
				String tMetaDataName = aArgs[0].getAsString();
				// A missing or differently typed key yields 0.0f here.
				float tMetaDataValue = GetAppMetaDataBundle(aContext).getFloat(tMetaDataName);
				return FREObject.newObject(tMetaDataValue);
			}
		});		
	}
	
	
	/*
	 * Overriden interface
	 */
	
	@Override
	public void dispose()
	{
		// The context holds nothing beyond the function map, so disposal only logs.
		Log.d(TAG, "FrimaToolANEContext::dispose()");
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Log.d(TAG, "FrimaToolANEContext::getFunctions()");
		// The same map instance is returned on every call, so the runtime sees exactly the
		// functions registered in the constructor.
		return mMapFunctions;
	}
	
	
	/*
	 * Utils
	 */
	
	private Bundle GetAppMetaDataBundle(FREContext aContext) throws Exception
	{
		// Meta-data is read fresh from the package manager on each call, using the package name of
		// the context's activity. The GET_META_DATA flag is what makes the metaData bundle
		// populated.
		Activity tActivity = aContext.getActivity();
		String tPackageName = tActivity.getPackageName();
		ApplicationInfo tAppInfo = tActivity.getPackageManager().getApplicationInfo(tPackageName, PackageManager.GET_META_DATA);
		// metaData is null when the manifest declares no application meta-data. The typed getter
		// in the caller then throws, and the base class returns null.
		Bundle tBundle = tAppInfo.metaData;
		
		return tBundle;
	}
}
