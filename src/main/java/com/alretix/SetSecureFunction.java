/*
 * Passes the first argument, read as a boolean, to comScore's secure setting; a missing or
 * unreadable argument is only logged, and the result is always null.
 */
package com.alretix;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.comscore.analytics.comScore;

public class SetSecureFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			comScore.setSecure(args[0].getAsBool());
		} catch (Exception e) {
			Log.e("ComScore", "setSecure", e);
		}
		return null;
	}

}
