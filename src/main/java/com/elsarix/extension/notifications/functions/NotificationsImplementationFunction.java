/*
 * Answers the runtime with NotificationsContext.IMPLEMENTATION wrapped as an FREObject; if
 * wrapping throws, the stack trace is printed and null is returned instead.
 */
package com.elsarix.extension.notifications.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.notifications.NotificationsContext;

public class NotificationsImplementationFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) {
		try {
			return FREObject.newObject( NotificationsContext.IMPLEMENTATION );
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
