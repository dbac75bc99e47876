// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves. The host
// hands a context its activity with setActivity and reads the status events through a listener.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext
{
	/** What the host does with a status event; in AIR it becomes a StatusEvent on the context. */
	public interface StatusEventListener
	{
		void onStatusEvent(FREContext aContext, String aCode, String aLevel);
	}

	private Activity mActivity;
	private StatusEventListener mListener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return mActivity;
	}

	public void setActivity(Activity aActivity)
	{
		mActivity = aActivity;
	}

	public void setStatusEventListener(StatusEventListener aListener)
	{
		mListener = aListener;
	}

	/** Resolves "type.name", as "layout.activity_download", among the app's resources. */
	public int getResourceId(String aName) throws IllegalArgumentException
	{
		int tDot = aName.indexOf('.');
		int tId = tDot < 0 ? 0 : mActivity.getResources().getIdentifier(aName.substring(tDot + 1), aName.substring(0, tDot), mActivity.getPackageName());
		if (tId == 0)
		{
			throw new IllegalArgumentException("No resource " + aName);
		}
		return tId;
	}

	public void dispatchStatusEventAsync(String aCode, String aLevel) throws IllegalArgumentException
	{
		// Calls the listener at once on the calling thread; AIR instead queues the event and
		// delivers it to ActionScript later.
		if (mListener != null)
		{
			mListener.onStatusEvent(this, aCode, aLevel);
		}
	}
}
