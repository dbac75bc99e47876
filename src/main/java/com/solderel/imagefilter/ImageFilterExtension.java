/*
 * The entry point the AIR runtime calls: initialize and dispose only log, and every createContext
 * call, whatever its type string, returns a new ImageFilterContext.
 */
package com.solderel.imagefilter;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ImageFilterExtension implements FREExtension
{
	public static final String TAG = "ImageFilterExtension";

	@Override
	public void initialize()
	{
		Log.d(TAG, "ImageFilterExtension::initialize()");
	}

	@Override
	public FREContext createContext(String aContextType)
	{
		Log.d(TAG, "ImageFilterExtension::createContext(\"" + aContextType + "\")");
		return new ImageFilterContext();
	}

	@Override
	public void dispose()
	{
		Log.d(TAG, "ImageFilterExtension::dispose()");
	}
}
