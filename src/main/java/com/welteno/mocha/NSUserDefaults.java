/*
 * Each factory call wraps a named SharedPreferences file, "NSUserDefaults" or "BacklogSettings",
 * opened through Support.getContext(), so Support must hold a context first. Two instances from
 * the same factory read and write the same store.
 */
package com.welteno.mocha;

import android.content.Context;
import android.content.SharedPreferences;

import com.welteno.mocha.support.Support;

/**
 * Settings kept across runs in the SharedPreferences of the context that Support holds. Setters
 * take the value first, then the key.
 */
public class NSUserDefaults extends NSObject
{
	private final SharedPreferences preferences;

	private NSUserDefaults( String name )
	{
		preferences = Support.getContext().getSharedPreferences( name, Context.MODE_PRIVATE );
	}

	public static NSUserDefaults standardUserDefaults()
	{
		return new NSUserDefaults( "NSUserDefaults" );
	}

	/**
	 * The settings of the analytics backlog.
	 */
	public static NSUserDefaults backlogSettings()
	{
		return new NSUserDefaults( "BacklogSettings" );
	}

	public boolean contains( String key )
	{
		return preferences.contains( key );
	}

	/**
	 * Null when nothing is stored under the key.
	 */
	public Boolean booleanForKey( String key )
	{
		// Tells unset (null) apart from false; boolForKey gives false for both.
		return preferences.contains( key ) ? Boolean.valueOf( preferences.getBoolean( key, false ) ) : null;
	}

	public boolean boolForKey( String key )
	{
		return preferences.getBoolean( key, false );
	}

	public void setBooleanForKey( boolean value, String key )
	{
		// commit writes before it returns, so the value is stored on disk once the setter ends, at
		// the cost of disk I/O on the calling thread.
		preferences.edit().putBoolean( key, value ).commit();
	}

	public String stringForKey( String key )
	{
		// Null when nothing is stored under the key.
		return preferences.getString( key, null );
	}

	public void setStringForKey( String value, String key )
	{
		preferences.edit().putString( key, value ).commit();
	}

	public void setLongForKey( long value, String key )
	{
		preferences.edit().putLong( key, value ).commit();
	}
}
