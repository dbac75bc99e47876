/*
 * Passes the first argument, read as a string, to comScore as the app name; a missing or
 * unreadable argument is only logged, and the result is always null.
 */
package com.alretix;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.comscore.analytics.comScore;

public class SetAppNameFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			comScore.setAppName(args[0].getAsString());
		} catch (Exception e) {
			Log.e("ComScore", "setAppName", e);
		}
		return null;
	}

}
