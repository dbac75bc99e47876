/*
 * Entry point that the AIR runtime drives: it calls initialize, then createContext for each
 * context it needs, and dispose at the end. Each created context is also stored in a public static
 * field, which dispose clears.
 */
package com.solderel.frimatoolane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class FrimaToolANEExtension implements FREExtension
{
	public static final String TAG		= "PartnerFinishANE";
	
	// Last created context, cleared on dispose.
	public static FrimaToolANEContext Context = null;
	
	
	/*
	 * Public interface
	 */
	
	@Override
	public FREContext createContext(String aContextType)
	{
		Log.d(TAG, "FrimaToolANEExtension::createContext(\"" + aContextType + "\")");
		// The context type is only logged, so every type gets the same kind of context. A later
		// call replaces the stored one.
		return Context = new FrimaToolANEContext();
	}

	@Override
	public void dispose()
	{
		Log.d(TAG, "FrimaToolANEExtension::dispose()");
		Context = null;
	}

	@Override
	public void initialize()
	{
		Log.d(TAG, "FrimaToolANEExtension::initialize()");
	}

}
