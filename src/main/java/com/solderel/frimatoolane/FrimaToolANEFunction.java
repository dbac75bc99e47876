/*
 * Base class for the extension's native functions. The runtime calls the final call method, which
 * logs the arguments and delegates to the subclass's Call. Any thrown error becomes a logged stack
 * trace and a null result. DebugArgs and DebugObj build the argument text for that log line:
 * arrays are described recursively, bitmaps and byte arrays by size, and other values by the first
 * primitive conversion that succeeds.
 */
package com.solderel.frimatoolane;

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

public abstract class FrimaToolANEFunction implements FREFunction
{
	public static final String TAG = "FrimaToolANE";
	
	/**
	 * Name given by the subclass, used only as the prefix of log lines.
	 */
	private String mSubClassName;
	
	/*
	 * Public interface
	 */
	
	protected abstract FREObject Call(final FREContext aContext, final FREObject[] aArgs) throws Exception; 
	
	public FrimaToolANEFunction(String aSubClassName)
	{
		mSubClassName = aSubClassName;
	}
	
	/*
	 * Overriden interface
	 */
	
	@Override
	public final FREObject call(final FREContext aContext, final FREObject[] aArgs)
	{
		Log.d(TAG, mSubClassName + "::call("+aContext+", "+DebugArgs(aArgs)+")");
		FREObject tReturnValue = null;
		
		try
		{
			// Throwable is caught, not just Exception, so no error from a subclass reaches the
			// runtime. The caller then sees null, which looks the same as a function that returned
			// null.
			tReturnValue = Call(aContext, aArgs);
		}
		catch (Throwable t)
		{
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
			Log.e(TAG, mSubClassName + " exception thrown : "+sw);
		}
		
		return tReturnValue;
	}
	
	
	/*
	 * Utils
	 */
	
	private String	DebugArgs(FREObject[] aArgs)
	{
		if (null == aArgs)
			return "null";
		else
		{
			// Each element is followed by a comma, and the last comma is overwritten with the
			// closing bracket. Two arguments give "[{...},{...}]" and none gives "[ ]".
			StringBuffer buf = new StringBuffer();
			buf.append('[');
			for (int lIdx = 0; lIdx < aArgs.length; ++lIdx)
			{
				buf.append(DebugObj(aArgs[lIdx]));
				buf.append(',');
			}
			if (aArgs.length > 0)
				buf.setCharAt(buf.length() - 1, ']');
			else
				buf.append(" ]");
			
			return buf.toString();
		}
	}
	
	private String	DebugObj(FREObject aObj)
	{
		if (null == aObj)
			return "null";
		else
		{
			StringBuffer buf = new StringBuffer();
			buf.append("{class=");
			buf.append(aObj.getClass().getSimpleName());
			buf.append(",value=");
			
			try
			{
				if (aObj instanceof FREArray)
				{
					FREArray lArray = (FREArray)aObj;
					long lLength = lArray.getLength();
					buf.append('[');
					// Nested arrays recurse through DebugObj, so their elements are described the
					// same way as top-level arguments.
					for (long lIdx = 0; lIdx < lLength; ++lIdx)
					{
						FREObject sub = lArray.getObjectAt(lIdx);
						buf.append(DebugObj(sub));
						buf.append(',');
					}
					if (lLength > 0)
						buf.setCharAt(buf.length() - 1, ']');
					else
						buf.append(" ]");
				}
				else if (aObj instanceof FREBitmapData)
				{
					FREBitmapData lBitmap = (FREBitmapData)aObj;
					// Width, height and byte length are read only between acquire and release,
					// which lock the object's data for native access.
					lBitmap.acquire();
					buf.append(lBitmap.getWidth());
					buf.append('x');
					buf.append(lBitmap.getHeight());
					lBitmap.release();
				}
				else if (aObj instanceof FREByteArray)
				{
					FREByteArray lBytes = (FREByteArray)aObj;
					lBytes.acquire();
					buf.append(lBytes.getLength());
					buf.append(" byte(s)");
					lBytes.release();
				}
				else
				{
					// Conversions are tried in a fixed order, falling through on each type
					// mismatch: boolean, then double, then int, then string, and "undefined" if
					// all four fail. This order decides which form a value is shown in.
					try { buf.append(aObj.getAsBool()); } catch (FRETypeMismatchException exception) {
					try { buf.append(aObj.getAsDouble()); } catch (FRETypeMismatchException exception2) {
					try { buf.append(aObj.getAsInt()); } catch (FRETypeMismatchException exception3) {
					try { buf.append("\"" +aObj.getAsString()+ "\""); } catch (FRETypeMismatchException exception4) {
						buf.append("undefined");
					}}}}
				}
			}
			catch (Exception e)
			{
	            StringWriter sw = new StringWriter();
	            e.printStackTrace(new PrintWriter(sw));
				Log.e(TAG, mSubClassName + " exception thrown : "+sw);
				// Any other failure while describing a value is logged, and the exception's class
				// name is appended in place of the value so the entry still ends with its closing
				// brace.
				buf.append(e.getClass().getSimpleName());
			}
			
			buf.append('}');
			
			return buf.toString();
		}
	}
}
