/*
 * Sends broadcasts whose parameters travel as one serializable ArrayList inside a nested Bundle,
 * and unpacks that list on the receiving side. Dispatch and GetParamList must agree on two keys:
 * BUNDLE_PARAM names the inner Bundle in the intent extras, and SERIALIZE_PARAM_KEY names the list
 * within it.
 */
package com.solderel.filesystemane;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class MessageDispatcher
{
	public static final String TAG = "FileSystemANE";
	
	public static final String SERIALIZE_PARAM_KEY = "Param";
	
	public enum EDispatchType
	{
        DISPATCH_EVENT
	};
	
	public  static final String DISPATCH_EVENT = "MessageDispatcher.Event";
	
	public static final String BUNDLE_PARAM = "MessageDispatcher.Param";
	
	/**
	 * Maps the enum to the intent action. An enum value without a case yields null, and Dispatch
	 * then sends nothing.
	 */
	private static String GetDispatchName( EDispatchType aDispatchType )
	{
		String tDispatchName = null;
		
		switch( aDispatchType )
		{
			case DISPATCH_EVENT:
				tDispatchName = DISPATCH_EVENT;
				break;
		}
		return tDispatchName;
	}	

	public static void Dispatch( Context aContext, EDispatchType aDispatchType, Object... aParam )
	{
		String tDispatch = GetDispatchName( aDispatchType );
		
		if( tDispatch != null )
		{
			Intent tIntent = new Intent( tDispatch );
			
			ArrayList<Object> tList = new ArrayList<Object>();
			// Varargs keep their order, so receivers read parameters by index.
			for( Object tObj : aParam )
			{
				tList.add( tObj );
			}
			Bundle tBundle = new Bundle();
			// Elements must be Serializable for the list to survive delivery to another process.
			tBundle.putSerializable( SERIALIZE_PARAM_KEY, tList );
			tIntent.putExtra( BUNDLE_PARAM, tBundle );

			Log.d( TAG, "MessageDispatcher:Dispatch (" + tDispatch + ")" );
			aContext.sendBroadcast( tIntent );
		}
	}
	
	public static ArrayList<Object> GetParamList( Intent aIntent )
	{
		// Throws if the intent has no extras or no inner bundle; intents built by Dispatch always
		// have both.
		Bundle tBundle = aIntent.getExtras();
		Bundle tParameterBundle = tBundle.getBundle( BUNDLE_PARAM );
		ArrayList<Object> tParamList = (ArrayList<Object> ) tParameterBundle.getSerializable( SERIALIZE_PARAM_KEY );
		
		Log.d( TAG, "BroadcastEventDispatcher Number of param : " + tParamList.size() );
		return tParamList;
	}
	
}
