package example;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Does the AIR runtime's part under Robolectric: one extension, one context, its status events. */
public class Host
{
	public final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	public final Activity mActivity;
	public final FREExtension mExtension;
	public final FREContext mContext;

	public Host(FREExtension aExtension, String aContextType)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mActivity = Robolectric.buildActivity(AppEntry.class).setup().get();
		mExtension = aExtension;
		mExtension.initialize();
		mContext = mExtension.createContext(aContextType);
		mContext.setActivity(mActivity);
		mContext.setStatusEventListener((aContext, aCode, aLevel) -> mEvents.add(aCode + "/" + aLevel));
	}

	public FREObject call(String aName, FREObject... aArgs)
	{
		return mContext.getFunctions().get(aName).call(mContext, aArgs);
	}

	/** Runs the main looper until aDone holds or aMillis have passed, letting background work end. */
	public boolean runUntil(java.util.function.BooleanSupplier aDone, long aMillis) throws InterruptedException
	{
		long tEnd = System.currentTimeMillis() + aMillis;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (aDone.getAsBoolean())
			{
				return true;
			}
			Thread.sleep(20);
		}
		while (System.currentTimeMillis() < tEnd);
		return false;
	}
}
