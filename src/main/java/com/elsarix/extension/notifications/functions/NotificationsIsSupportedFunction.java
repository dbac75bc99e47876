/*
 * Answers true to every call; null comes back only if FREObject.newObject throws, after its stack
 * trace is printed.
 */
package com.elsarix.extension.notifications.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class NotificationsIsSupportedFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		try {
			return FREObject.newObject( true );
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
