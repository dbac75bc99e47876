/*
 * Hands the intent that started the context's activity, together with the activity, to
 * NotificationsReceiver.handleIntent. That method decides whether any notification data in the
 * intent leads to a dispatched event. The call always returns null.
 */
package com.elsarix.extension.notifications.functions;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.notifications.NotificationsExtension;
import com.elsarix.extension.notifications.NotificationsReceiver;

public class NotificationsCheckStartupDataFunction implements FREFunction
{
	private static String TAG = NotificationsExtension.ID + "::" + NotificationsCheckStartupDataFunction.class.getSimpleName();
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		Log.i(TAG, "call");
		
		// Check for notification data and dispatch any event
		Intent intent = context.getActivity().getIntent();
		NotificationsReceiver.handleIntent(context.getActivity(), intent);
		return null;
	}
}
