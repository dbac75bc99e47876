/*
 * Entry point the AIR runtime uses for this native extension: it calls initialize, then
 * createContext once per context type the ActionScript side asks for, and dispose at shutdown.
 * createContext maps four type strings to new context objects and stores each one in a static
 * Context field of its own extension class, so other Java code can reach the live context. An
 * unknown type is logged and gets null back.
 */
package com.solderel.disneyphotofinishane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.solderel.agegate.AgeGateContext;
import com.solderel.agegate.AgeGateExtension;
import com.solderel.filesystemane.FileSystemANEContext;
import com.solderel.filesystemane.FileSystemANEExtension;
import com.solderel.gallerybrowse.GalleryBrowseContext;
import com.solderel.gallerybrowse.GalleryBrowseExtension;

public class DisneyPhotoFinishANEExtension implements FREExtension 
{
	static final public String TAG =  "DisneyFinishANE";
	
	/**
	 * Shared static handle to the main context, set by createContext; MBProgressHUDActivity reads
	 * it to look up resource ids, so it must be set before that activity starts.
	 */
	static public DisneyPhotoFinishANEContext Context = null;
	
	
	public void initialize()	
	{	
		Log.d(TAG, "DisneyPhotoFinishANEExtension::initialize()");
	}
	
	public FREContext createContext(String aContextType) 	
	{
		Log.d(TAG, "DisneyPhotoFinishANEExtension::createContext(\"" + aContextType + "\")");
		
		FREContext tContext = null;	
		
		if(aContextType.equals("DisneyPhotoFinishANE")) 	
		{    		
			Log.d(TAG, "Create Context DisneyPhotoFinishANE");
			// The chained assignment both publishes the context in the static field and returns it
			// to the runtime.
			tContext = DisneyPhotoFinishANEExtension.Context = new DisneyPhotoFinishANEContext();
		}    	 	
		else if (aContextType.equals("FileSystemANE")) 		
		{    		
			Log.d(TAG, "Create Context FileSystemANE");
			tContext = FileSystemANEExtension.Context = new FileSystemANEContext();
		}    	 	
		else if (aContextType.equals("GalleryBrowse")) 		
		{    		
			Log.d(TAG, "Create Context GalleryBrowse");
			tContext = GalleryBrowseExtension.Context = new GalleryBrowseContext();
		}    	 	
		else if (aContextType.equals("AgeGate")) 		
		{    		
			Log.d(TAG, "Create Context AgeGate");
			tContext = AgeGateExtension.Context = new AgeGateContext();
		}    	 	
		else    		
		{    		
			// tContext stays null here, so the runtime receives no context for this type.
			Log.d(TAG, "BIG FAIL - MAJOR ERROR - No context can be created for : " + aContextType);
		}    	 	
		
		return tContext;	
	}	
	
	public void dispose() 
	{		
		Log.d(TAG, "DisneyPhotoFinishANEExtension::dispose()");
		
		// Only this class's field is cleared; the Context fields of the other extension classes
		// keep their objects.
		Context = null;	
	}
}
