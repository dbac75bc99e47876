/*
 * Entry point the AIR runtime uses for the extension: each createContext call builds a new
 * AgeGateContext, whatever the context type, and keeps the latest one in the static Context field
 * until dispose clears it.
 */
package com.solderel.agegate;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class AgeGateExtension implements FREExtension
{
	public static final String TAG = "AgeGateExtension";
	
	// Static data
	public static AgeGateContext Context = null;
	
	// Initialization
	@Override
	public void initialize()
	{
		Log.d(TAG, TAG + "::initialize()");
	}
	
	// Construction / Destruction
	@Override
	public FREContext createContext(String aContextType)
	{
		Log.d(TAG, TAG + "::createContext(\"" + aContextType + "\")");
		return Context = new AgeGateContext();
	}
		
	@Override
	public void dispose()
	{
		Log.d(TAG, TAG + "::dispose()");
		Context = null;
	}
}
