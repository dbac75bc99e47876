/*
 * Serves as the entry point the AIR runtime uses to create the native context. createContext
 * stores each new context in the static Context field, which GalleryBrowseActivity reads to
 * deliver images. dispose clears that field, so the activity then skips dispatching.
 */
package com.solderel.gallerybrowse;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class GalleryBrowseExtension implements FREExtension
{
    // Reference to the class, used for logging.
    static public final String TAG = "GalleryBrowseExtension";

    // Reference to the extension context.
    static public GalleryBrowseContext Context = null;

    public FREContext createContext(String aContextType)
    {
        Log.d(TAG, "GalleryBrowseExtension::createContext(\"" + aContextType + "\")");

        return Context = new GalleryBrowseContext();
    }

    public void dispose()
    {
        Log.d(TAG, "GalleryBrowseExtension::dispose()");

        Context = null;
    }

    public void initialize()
    {
        Log.d(TAG, "GalleryBrowseExtension::initialize()");
    }
}
