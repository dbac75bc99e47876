/*
 * Handles the runtime's developer key call by reading the first argument as a string, logging it
 * under TAG and answering false; no path here answers true.
 */
package com.elsarix.extension.notifications.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.notifications.NotificationsExtension;

/**
 * The developer key check. How a key is verified is not part of this extension, so every key is
 * refused: the function answers false.
 */
public class VDKFunction implements FREFunction {

	/**
	 * Log tag built from NotificationsExtension.ID, "::" and this class's simple name.
	 */
	public static String TAG = NotificationsExtension.ID + "::" + VDKFunction.class.getSimpleName();

	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		try {
			// A call with no arguments throws here and ends in the catch, so the runtime gets null
			// rather than false.
			String key = passedArgs[0].getAsString();
			Log.w(TAG, "Developer key refused: no key can be verified here (" + key + ")");
			return FREObject.newObject( false );
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
