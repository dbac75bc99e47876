/*
 * Base class for the extension's native functions: the runtime calls call, which logs a readable
 * dump of the arguments and then runs the subclass's Call. Any Throwable from Call is logged with
 * its stack trace and swallowed, and null is returned instead. DebugArgs and DebugObj build the
 * argument dump, with DebugObj recursing into arrays and reading bitmaps and byte arrays only
 * between acquire and release.
 */
package com.solderel.disneyphotofinishane;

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

abstract public class DisneyPhotoFinishANEFunction implements FREFunction 
{	
	static final public String TAG =  "DisneyFinishANE";
	
	/**
	 * Name given by the subclass, used only as the prefix of log lines.
	 */
	private String mSubClassName;
	
	public DisneyPhotoFinishANEFunction(String aSubClassName)	
	{		
		mSubClassName = aSubClassName;	
	}		
	
	/**
	 * Marked final so every subclass goes through the logging and the exception guard; subclasses
	 * put their work in Call.
	 */
	@Override	
	public final FREObject call(FREContext aContext, FREObject[] aArgs) 	
	{
		FREObject tResult = null;
		 		
		Log.d(TAG, mSubClassName + "::call(" + aContext + ", " + DebugArgs(aArgs) + ")");
		
		try 		
		{
			// On any exception or error tResult keeps its null value, so the ActionScript caller
			// sees null rather than an exception.
			tResult = Call(aContext, aArgs);    	 	
		} 		
		catch (Throwable tThrowable) 		
		{
			StringWriter sw = new StringWriter();
			
			tThrowable.printStackTrace(new PrintWriter(sw));
			
			Log.e(TAG, mSubClassName + " exception thrown : " + sw);    	 	
		}		
		 		
		return tResult;	
	}	
		/**
		 * Builds "[" plus one DebugObj entry per argument joined by commas plus "]", for example
		 * two arguments give "[{...},{...}]"; a null array gives "null".
		 */
		private String DebugArgs(FREObject[] aArgs)	
	{		
		String tResult;	
		 		
		if (aArgs == null)
		{			
			tResult = "null";		
		}		
		else		
		{			
			StringBuffer buf = new StringBuffer();			
			buf.append('[');			
			 			
			for (int i = 0; i < aArgs.length; i++) 
			{								
				buf.append(DebugObj(aArgs[i]));								
				buf.append(',');			
			}			
			 			
			// The comma after the last entry is overwritten with ']'; with no entries nothing was
			// written after '[', so " ]" is appended, giving "[ ]".
			if (aArgs.length > 0)
			{				
				buf.setCharAt(buf.length() - 1, ']');			
			}			
			else 
			{				
				buf.append(" ]");				
			}			
			
			tResult = buf.toString();		
		}		
		 		
		return tResult;	
	}
	
	/**
	 * Describes one object as {class=SimpleName,value=...}, recursing for FREArray elements with
	 * the same comma and bracket handling as DebugArgs.
	 */
	private String DebugObj(FREObject aObj)	
	{		
		String tResult;	
		 		
		if (aObj == null)
		{			
			tResult = "null";		
		}		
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
					FREArray array = (FREArray) aObj;					
					long length = array.getLength();					
					 					
					buf.append('[');					
					 					
					for (long i = 0; i < length; i++)
					{						
						buf.append(DebugObj(array.getObjectAt(i)));						
						buf.append(',');					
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
					FREBitmapData bitmap = (FREBitmapData) aObj;					
					// Bitmap and byte array data must be acquired before their size can be read,
					// and released afterwards so the runtime regains access.
					bitmap.acquire();					
					buf.append(bitmap.getWidth());					
					buf.append('x');					
					buf.append(bitmap.getHeight());					
					bitmap.release();				
				}				
				else if (aObj instanceof FREByteArray)
				{					
					FREByteArray bytes = (FREByteArray) aObj;					
					bytes.acquire();					
					buf.append(bytes.getLength());					
					buf.append(" byte(s)");					
					bytes.release();				
				}				
				else 				
				{					
					// Conversions are tried in the order bool, double, int, string, and the first
					// that does not throw a type mismatch is printed; int is reached only when
					// getAsDouble rejects the value.
					try
					{						
						buf.append(aObj.getAsBool());					
					}					
					catch (FRETypeMismatchException eBool) 
					{						
						try 
						{							
							buf.append(aObj.getAsDouble());						
						}						
						catch (FRETypeMismatchException eDouble) 
						{							
							try 
							{								
								buf.append(aObj.getAsInt());							
							}							
							catch (FRETypeMismatchException eInt) 							
							{								
								try
								{									
									// Strings are quoted so they can be told apart from the bool
									// and number forms.
									buf.append("\"" + aObj.getAsString() + "\"");								
								}								
								catch (FRETypeMismatchException eString) 
								{									
									// None of the four conversions matched, so the value is shown
									// as undefined.
									buf.append("undefined");								
								}							
							}						
						}					
					}					
				}				
			} 			
			catch (Exception e) 			
			{				
				StringWriter sw = new StringWriter();				
				e.printStackTrace(new PrintWriter(sw));				
				Log.e(TAG, mSubClassName + " exception thrown : " + sw);				
				// Any other failure while reading the value is logged and its exception class name
				// stands in for the value, so the closing '}' is still written.
				buf.append(e.getClass().getSimpleName());			
			}			
			 			
			buf.append('}');			
			 			
			tResult = buf.toString();		
		}		
		 		
		return tResult;	
	}
	
	/**
	 * Does the real work for the subclass; it may throw, since call catches everything.
	 */
	abstract protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception;
}
