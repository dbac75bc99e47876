/*
 * Base for every native function: call logs the arguments, runs the subclass's Call, and turns
 * anything Call throws into a logged stack trace and a null result. The debug helpers render
 * arguments recursively for the log. They acquire bitmaps and byte arrays briefly to read their
 * sizes.
 */
package com.solderel.filesystemane;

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

public abstract class FileSystemANEFunction implements FREFunction
{
	public static final String TAG = "FileSystemANE";
	
	/**
	 * Used only to prefix log lines.
	 */
	private String mSubClassName;
	
	public FileSystemANEFunction( String aSubClassName )
	{
		mSubClassName = aSubClassName;
	}
	
	protected abstract FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception;
	
	/**
	 * Implement the FREFunction interface.
	 */
	public final FREObject call( FREContext aContext, FREObject[] aArgs )
	{
		// Arguments are formatted before Call runs, so bitmap and byte-array arguments are
		// acquired and released here first.
		Log.d(TAG,mSubClassName+"::call("+aContext+", "+DebugArgs(aArgs)+")");
		FREObject res = null;
		try
		{
			res = Call( aContext, aArgs );
		}
		catch (Throwable t)
		{
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			Log.e(TAG, mSubClassName+" exception thrown : "+sw);
		}
		// Null both when Call returns nothing and when it threw.
		return res;
	}
	
	/**
	 * String representation of an object.
	 */
	private String DebugObj(FREObject obj)
	{
		// Output looks like {class=Name,value=...}, and arrays recurse into each element.
		String toret;
		if( obj == null )
			toret = "null";
		else
		{
			StringBuffer buf = new StringBuffer();
			buf.append("{class=").append(obj.getClass().getSimpleName()).append(",value=");
			try
			{
				if( obj instanceof FREArray )
				{
					FREArray array = (FREArray)obj;
					long length = array.getLength();
					buf.append('[');
					for( long i = 0; i < length; i++ )
					{
						buf.append(DebugObj(array.getObjectAt(i))).append(',');
					}
					// The trailing comma becomes the closing bracket, and an empty array prints as
					// [ ].
					if( length > 0 )
						buf.setCharAt(buf.length() - 1, ']');
					else
						buf.append(" ]");
				}
				else if( obj instanceof FREBitmapData )
				{
					FREBitmapData bitmap = (FREBitmapData)obj;
					bitmap.acquire();
					buf.append(bitmap.getWidth()).append('x').append(bitmap.getHeight());
					bitmap.release();
				}
				else if( obj instanceof FREByteArray )
				{
					FREByteArray bytes = (FREByteArray)obj;
					bytes.acquire();
					buf.append(bytes.getLength()).append(" byte(s)");
					bytes.release();
				}
				else
				{
					// Conversions are tried as bool, double, int and then string, so a number
					// prints as a double: 2 prints as 2.0. The int branch is reached only if
					// getAsDouble rejects the value.
					try
					{ buf.append(obj.getAsBool()); }
					catch( FRETypeMismatchException e )
					{
						try
						{ buf.append(obj.getAsDouble()); }
						catch( FRETypeMismatchException e1 )
						{
							try
							{ buf.append(obj.getAsInt()); }
							catch( FRETypeMismatchException e2 )
							{
								// A value that none of the four getters accepts prints as
								// undefined.
								try
								{ buf.append("\"" + obj.getAsString() + "\""); }
								catch( FRETypeMismatchException e3 )
								{ buf.append("undefined"); }
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				Log.e(TAG, mSubClassName+" exception thrown : "+sw);
				// Any other failure puts the exception's class name in place of the value.
				buf.append(e.getClass().getSimpleName());
			}
			buf.append('}');
			toret = buf.toString();
		}
		return toret;
		
	}
	
	/**
	 * String representation of the arguments.
	 */
	private String DebugArgs(FREObject[] args)
	{
		// Uses the same brackets as arrays in DebugObj: an empty argument array gives [ ] and null
		// gives null.
		String toret;
		if( args == null )
			toret = "null";
		else
		{
			StringBuffer buf = new StringBuffer();
			buf.append('[');
			for( int i = 0; i < args.length; i++ )
			{
				buf.append(DebugObj(args[i])).append(',');
			}
			if( args.length > 0 )
				buf.setCharAt(buf.length() - 1, ']');
			else
				buf.append(" ]");
			toret = buf.toString();
		}
		return toret;
	}
	
}
