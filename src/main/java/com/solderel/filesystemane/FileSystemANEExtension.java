/*
 * Entry point the AIR runtime uses to create the native context. The newest context is also kept
 * in the public static field Context, which dispose clears.
 */
package com.solderel.filesystemane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class FileSystemANEExtension implements FREExtension
{
	public static final String TAG = "FileSystemANE";

	public static FileSystemANEContext Context = null;
	
	@Override
	public FREContext createContext(String aExtensionId)
	{
		Log.d(TAG,"FileSystemANEExtension::createContext(\""+aExtensionId+"\")");
		// Each call replaces the previous static reference with a fresh context.
		Context = new FileSystemANEContext();
		return Context;
	}
	
	@Override
	public void dispose()
	{
		Log.d(TAG,"FileSystemANEExtension::dispose()");
		Context = null;
	}
	
	@Override
	public void initialize()
	{
		Log.d(TAG,"FileSystemANEExtension::initialize()");
	}
}
