/*
 * Base for the extension's native functions: call logs the incoming arguments, delegates to the
 * subclass's Call, and turns any Throwable into a logged stack trace with a null result so no
 * exception reaches the runtime. DebugArgs and DebugObj render arguments as readable text for that
 * log line, recursing into arrays and probing scalar values type by type.
 */
package com.solderel.agegate;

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

public abstract class AgeGateFunction implements FREFunction
{
	public static final String TAG = "AgeGateFunction";
	
	// Data
	private String mSubClass;
	
	// Event handlers
	@Override
	public final FREObject call(FREContext aContext, FREObject[] aArgs)
	{
		Log.d(TAG, mSubClass + "::call(" + aContext + ", " + DebugArgs(aArgs) + ")");
		FREObject rObj = null;
		try
		{
			// A throw here leaves rObj null, so the runtime sees the same result as a function
			// that returns nothing.
			rObj = Call(aContext, aArgs);
		}
		catch(Throwable t)
		{
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			Log.e(TAG, mSubClass + " exception thrown : " + sw);
		}
		return rObj;
	}
	
	private String DebugArgs(FREObject[] aArgs)
	{
		String rString;
		if (aArgs == null)
		{
			rString = "null";
		}
		else
		{
			StringBuffer buf = new StringBuffer();
			buf.append('[');
			for (int i = 0; i < aArgs.length; i++)
			{
				buf.append(DebugObj(aArgs[i])).append(',');
			}
			// Each element is followed by a comma; for two args the buffer is "[a,b," and the last
			// comma becomes "]", while an empty array yields "[ ]".
			if (aArgs.length > 0)
			{
				buf.setCharAt(buf.length() - 1, ']');
			}
			else
			{
				buf.append(" ]");
			}
			rString = buf.toString();
		}
		return rString;
	}
	
	private String DebugObj(FREObject aObj)
	{
		String rString;
		if (aObj == null)
		{
			rString = "null";
		}
		else
		{
			StringBuffer buf = new StringBuffer();
			// Output has the form {class=Name,value=...}, and an exception while reading the value
			// appends its class name in place of the value.
			buf.append("{class=").append(aObj.getClass().getSimpleName()).append(",value=");
			try
			{
				if (aObj instanceof FREArray)
				{
					FREArray array = (FREArray)aObj;
					long length = array.getLength();
					buf.append('[');
					for (long x = 0; x < length; x++)
					{
						buf.append(DebugObj(array.getObjectAt(x))).append(',');
					}
					if (length > 0)
					{
						buf.setCharAt(buf.length() - 1, ']');
					}
					else
					{
						buf.append(" ]");
					}
				}
				else if (aObj instanceof FREBitmapData)
				{
					FREBitmapData bitmap = (FREBitmapData)aObj;
					// Bitmap and byte array contents must be acquired before their size can be
					// read and released afterwards.
					bitmap.acquire();
					buf.append(bitmap.getWidth()).append('x').append(bitmap.getHeight());
					bitmap.release();
				}
				else if (aObj instanceof FREByteArray)
				{
					FREByteArray bytes = (FREByteArray)aObj;
					bytes.acquire();
					buf.append(bytes.getLength()).append(" byte(s)");
					bytes.release();
				}
				else
				{
					// Each getter throws FRETypeMismatchException when the value is not of that
					// type, so the chain tries bool, double, int, then string and falls back to
					// "undefined".
					try { buf.append(aObj.getAsBool()); }
					catch(FRETypeMismatchException e)
					{
						try { buf.append(aObj.getAsDouble()); }
						catch(FRETypeMismatchException e2)
						{
							try { buf.append(aObj.getAsInt()); }
							catch(FRETypeMismatchException e3)
							{
								try { buf.append("\"" + aObj.getAsString() + "\""); }
								catch(FRETypeMismatchException e4)
								{
									buf.append("undefined");
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				Log.e(TAG, mSubClass + " exception thrown : " + sw);
				buf.append(e.getClass().getSimpleName());
			}
			buf.append('}');
			rString = buf.toString();
		}
		return rString;
	}
	
	// Abstract methods
	protected abstract FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception;
	
	// Construction
	public AgeGateFunction(String aSubClass) 
	{
		mSubClass = aSubClass;
	}
}
