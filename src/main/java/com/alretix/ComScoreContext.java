/*
 * Builds the table of native functions that ActionScript code can call by name through this
 * extension context, with three string keys mapped to handler objects.
 */
package com.alretix;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class ComScoreContext extends FREContext {

	@Override
	public void dispose() {
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Only notifyStart needs an Android Context, and it gets the application Context taken
		// from the hosting activity.
		Context applicationContext = this.getActivity().getApplicationContext();
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put("setAppName", new SetAppNameFunction());
		functionMap.put("notifyStart", new NotifyStartFunction(applicationContext));
		functionMap.put("setSecure", new SetSecureFunction());

		return functionMap;
	}

}
