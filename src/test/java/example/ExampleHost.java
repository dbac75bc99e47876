/*
 * Runs the host as a command-line tool. main passes its arguments through a system property and
 * runs the nested Robolectric test class with JUnitCore, so the Android shadows are in place. Run
 * rebuilds the argument array, creates a Host and passes each group to call. call converts the
 * arguments, invokes the function, plays the device for the wait time and then prints the result
 * and the status events. The process exits with 0 only if the run succeeded.
 */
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

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: loads an FREExtension by class name under Robolectric, creates a context,
 * calls its functions with the given scalar arguments and prints what each returns and the status
 * events that followed. Arguments: extensionClass contextType function [arg ...] [+ function
 * [arg ...] ...]; calls apart from a lone "+" run in order on the same context. An argument reads
 * as an int, a Number, true/false or else a String, and one that starts with "s:" as the String
 * after it. It plays the device: it starts the activities that the app asks for, fetches its
 * downloads, and runs each call for -Dexample.wait milliseconds (1000 unless given).
 */
public class ExampleHost
{
	public static void main(String[] aArgs)
	{
		// Joined with newlines and split again in run, so an argument containing a newline would
		// be cut in two.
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
			// Sends Robolectric's log output to stdout, so the extension's log lines are printed
			// too.
			ShadowLog.stream = System.out;
			Host tHost = new Host((FREExtension)Class.forName(tArgs[0]).getDeclaredConstructor().newInstance(), tArgs[1]);
			int tStart = 2;
			// Runs to the array's length inclusive so the last group, which has no trailing "+",
			// is also called; for [X, ctx, f, 1, +, g] it calls [f, 1] at i = 4 and [g] at i = 6.
			for (int i = tStart; i <= tArgs.length; i++)
			{
				if (i == tArgs.length || tArgs[i].equals("+"))
				{
					call(tHost, Arrays.copyOfRange(tArgs, tStart, i));
					tStart = i + 1;
				}
			}
		}
	}

	private static void call(Host aHost, String[] aCall) throws Exception
	{
		// Element 0 is the function name; the rest are its arguments.
		FREObject[] tCallArgs = new FREObject[aCall.length - 1];
		for (int i = 0; i < tCallArgs.length; i++)
		{
			tCallArgs[i] = parse(aCall[i + 1]);
		}
		FREObject tResult = aHost.call(aCall[0], tCallArgs);
		// Android's part: the activities the app starts are started, its downloads fetched.
		aHost.runUntil(() -> {
			Intent tStarted = shadowOf(aHost.mActivity.getApplication()).getNextStartedActivity();
			if (tStarted != null && tStarted.getComponent() != null)
			{
				System.out.println("starting " + tStarted.getComponent().getClassName());
				startActivity(tStarted);
			}
			else if (tStarted != null)
			{
				System.out.println("asked for " + tStarted.getAction() + ", which no app here handles");
			}
			aHost.playDownload();
			return false;
		}, Long.getLong("example.wait"));
		System.out.println(aCall[0] + " returned " + describe(tResult));
		// Locks the synchronized list while iterating, and clears it under the same lock, so no
		// event arrives between printing and clearing.
		synchronized (aHost.mEvents)
		{
			aHost.mEvents.forEach(e -> System.out.println("status event: " + e));
			aHost.mEvents.clear();
		}
	}

	@SuppressWarnings("unchecked")
	private static void startActivity(Intent aIntent)
	{
		try
		{
			// Fails with ClassNotFoundException when the component names an activity that is not
			// on this classpath.
			Robolectric.buildActivity((Class<? extends Activity>)Class.forName(aIntent.getComponent().getClassName()), aIntent).setup();
		}
		catch (ClassNotFoundException tError)
		{
			System.out.println("no such activity here: " + tError.getMessage());
		}
	}

	private static FREObject parse(String aArg) throws Exception
	{
		// The "s:" prefix forces a String, so "s:42" sends "42" rather than the int 42.
		if (aArg.startsWith("s:"))
		{
			return FREObject.newObject(aArg.substring(2));
		}
		// Whole numbers are tried before decimals; "3" gives an int, while "1.5" and ".5" give
		// doubles and "1." stays a String.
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
		// Types are tried in turn, and the first one that does not throw a mismatch wins; for
		// example, an int result prints as 3, not 3.0, because int is tried before double.
		try { return String.valueOf(aObj.getAsBool()); } catch (FRETypeMismatchException e) { }
		try { return String.valueOf(aObj.getAsInt()); } catch (FRETypeMismatchException e) { }
		try { return String.valueOf(aObj.getAsDouble()); } catch (FRETypeMismatchException e) { }
		try { return '"' + aObj.getAsString() + '"'; } catch (FRETypeMismatchException e) { }
		// Anything that matches none of the types, such as an array, prints as its class name.
		return aObj.getClass().getSimpleName();
	}
}
