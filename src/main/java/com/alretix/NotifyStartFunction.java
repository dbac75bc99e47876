/*
 * Hands the application context kept at construction to comScore and then starts it whenever the
 * runtime calls in; arguments are ignored and null is returned.
 */
package com.alretix;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.comscore.analytics.comScore;

public class NotifyStartFunction implements FREFunction {

	private Context applicationContext;

	public NotifyStartFunction(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		comScore.setAppContext(applicationContext);
		comScore.start();
		return null;
	}

}
