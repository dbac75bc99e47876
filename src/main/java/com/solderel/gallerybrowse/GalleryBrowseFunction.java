/*
 * Serves as the base for every native function of the extension: the runtime calls call, which
 * logs the arguments and then runs the subclass's Call. Anything thrown is logged with its stack
 * trace, and ActionScript receives null instead. DebugArgs and DebugObj only build the log text.
 */
package com.solderel.gallerybrowse;

import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The abstract class implements FREFunction and relies on the child classes
 * for the code to execute. The final call() logs the arguments and catches
 * anything thrown by the abstract Call().
 */
public abstract class GalleryBrowseFunction implements FREFunction
{
	static public final String TAG = "GalleryBrowseFunction";

	/**
	 * Used only to prefix log lines.
	 */
	private String mSubClass;

	public GalleryBrowseFunction(String aSubClass)
	{
		mSubClass = aSubClass;
	}

	public final FREObject call(FREContext aContext, FREObject[] aArgs)
	{
		Log.d(TAG, mSubClass + "::call(" + aContext + ", " + DebugArgs(aArgs) + ")");

		FREObject tReturn = null;
		try
		{
			tReturn = Call(aContext, aArgs);
		}
		catch(Throwable aThrowable)
		{
			// Catching Throwable also traps errors such as OutOfMemoryError, so the runtime always
			// gets a return value.
			StringWriter tWriter = new StringWriter();
			aThrowable.printStackTrace(new PrintWriter(tWriter));

			Log.e(TAG, mSubClass + " exception thrown : " + tWriter);
		}

		return tReturn;
	}

	protected abstract FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception;

	private String DebugArgs(FREObject[] aArgs)
	{
		if(aArgs == null) return "null";

		StringBuffer tBuffer = new StringBuffer();
		tBuffer.append('[');

		for(int i = 0; i < aArgs.length; ++i)
		{
			tBuffer.append(DebugObj(aArgs[i]));
			tBuffer.append(',');
		}

		// Replaces the trailing comma with the closing bracket, so two arguments read "[a,b]". An
		// empty array gives "[ ]".
		if(aArgs.length > 0)
			tBuffer.setCharAt(tBuffer.length() - 1, ']');
		else
			tBuffer.append(" ]");

		return tBuffer.toString();
	}

	private String DebugObj(FREObject aObj)
	{
		if(aObj == null) return "null";

		// Produces text like {class=...,value=...}. Arrays recurse element by element.
		StringBuffer tBuffer = new StringBuffer();
		tBuffer.append("{class=");
		tBuffer.append(aObj.getClass().getSimpleName());
		tBuffer.append(",value=");

		try
		{
			if(aObj instanceof FREArray)
			{
				FREArray tArray = (FREArray)aObj;
				long tLength = tArray.getLength();
				tBuffer.append('[');
				for(long i = 0; i < tLength; ++i)
				{
					tBuffer.append(DebugObj(tArray.getObjectAt(i)));
					tBuffer.append(',');
				}
				if(tLength > 0)
					tBuffer.setCharAt(tBuffer.length() - 1, ']');
				else
					tBuffer.append(" ]");
			}
			else if(aObj instanceof FREBitmapData)
			{
				FREBitmapData tBitmap = (FREBitmapData)aObj;
				// Acquired only to read the size, then released.
				tBitmap.acquire();
				tBuffer.append(tBitmap.getWidth());
				tBuffer.append('x');
				tBuffer.append(tBitmap.getHeight());
				tBitmap.release();
			}
			else if(aObj instanceof FREByteArray)
			{
				FREByteArray tBytes = (FREByteArray)aObj;
				tBytes.acquire();
				tBuffer.append(tBytes.getLength());
				tBuffer.append(" byte(s)");
				tBytes.release();
			}
			else try
			{
				// Tries each conversion in turn: boolean, then double, then int, then string. A
				// value that none of them accept is shown as undefined.
				tBuffer.append(aObj.getAsBool());
			}
			catch(FRETypeMismatchException ExAsBool)
			{
				try
				{
					tBuffer.append(aObj.getAsDouble());
				}
				catch(FRETypeMismatchException ExAsDouble)
				{
					try
					{
						tBuffer.append(aObj.getAsInt());
					}
					catch(FRETypeMismatchException ExAsInt)
					{
						try
						{
							tBuffer.append("\"" + aObj.getAsString() + "\"");
						}
						catch(FRETypeMismatchException ExAsString)
						{
							tBuffer.append("undefined");
						}
					}
				}
			}
		}
		catch(Exception aException)
		{
			// Any other failure is logged, and the exception's class name is written as the value,
			// so building the log text never aborts the call.
			StringWriter tWriter = new StringWriter();
			aException.printStackTrace(new PrintWriter(tWriter));

			Log.e(TAG, mSubClass + " exception thrown : " + tWriter);

			tBuffer.append(aException.getClass().getSimpleName());
		}

		tBuffer.append('}');

		return tBuffer.toString();
	}
}
