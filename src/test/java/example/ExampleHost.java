package example;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: loads an FREExtension by class name under Robolectric, creates a context,
 * calls one function with the given scalar arguments and prints the result and the status events.
 * Arguments: extensionClass contextType function [arg ...]; an argument reads as an int, a Number,
 * true/false or else a String, and one that starts with "s:" as the String after it. It starts the activities that the app asks for, as Android would,
 * and runs for -Dexample.wait milliseconds (1000 unless given).
 */
public class ExampleHost
{
	public static void main(String[] aArgs)
	{
		System.setProperty("example.args", String.join("\n", aArgs));
		Result tResult = JUnitCore.runClasses(Run.class);
		tResult.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
		System.exit(tResult.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run
	{
		@Test
		public void run() throws Exception
		{
			String[] tArgs = System.getProperty("example.args").split("\n");
			ShadowLog.stream = System.out;
			Host tHost = new Host((FREExtension)Class.forName(tArgs[0]).getDeclaredConstructor().newInstance(), tArgs[1]);
			tHost.mContext.setStatusEventListener((aContext, aCode, aLevel) -> System.out.println("status event: " + aCode + " (" + aLevel + ")"));
			FREObject[] tCallArgs = new FREObject[tArgs.length - 3];
			for (int i = 0; i < tCallArgs.length; i++)
			{
				tCallArgs[i] = parse(tArgs[i + 3]);
			}
			FREObject tResult = tHost.call(tArgs[2], tCallArgs);
			// Android's part: the activities the app starts are started.
			tHost.runUntil(() -> {
				Intent tStarted = shadowOf(tHost.mActivity.getApplication()).getNextStartedActivity();
				if (tStarted != null && tStarted.getComponent() != null)
				{
					System.out.println("starting " + tStarted.getComponent().getClassName());
					startActivity(tStarted);
				}
				return false;
			}, Long.getLong("example.wait"));
			System.out.println(tArgs[2] + " returned " + describe(tResult));
		}
	}

	@SuppressWarnings("unchecked")
	private static void startActivity(Intent aIntent)
	{
		try
		{
			Robolectric.buildActivity((Class<? extends Activity>)Class.forName(aIntent.getComponent().getClassName()), aIntent).setup();
		}
		catch (ClassNotFoundException tError)
		{
			System.out.println("no such activity here: " + tError.getMessage());
		}
	}

	private static FREObject parse(String aArg) throws Exception
	{
		if (aArg.startsWith("s:"))
		{
			return FREObject.newObject(aArg.substring(2));
		}
		if (aArg.matches("-?\\d+"))
		{
			return FREObject.newObject(Integer.parseInt(aArg));
		}
		if (aArg.matches("-?\\d*\\.\\d+"))
		{
			return FREObject.newObject(Double.parseDouble(aArg));
		}
		if (aArg.equals("true") || aArg.equals("false"))
		{
			return FREObject.newObject(Boolean.parseBoolean(aArg));
		}
		return FREObject.newObject(aArg);
	}

	private static String describe(FREObject aObj) throws Exception
	{
		if (aObj == null)
		{
			return "null";
		}
		try { return String.valueOf(aObj.getAsBool()); } catch (FRETypeMismatchException e) { }
		try { return String.valueOf(aObj.getAsInt()); } catch (FRETypeMismatchException e) { }
		try { return String.valueOf(aObj.getAsDouble()); } catch (FRETypeMismatchException e) { }
		try { return '"' + aObj.getAsString() + '"'; } catch (FRETypeMismatchException e) { }
		return aObj.getClass().getSimpleName();
	}
}
