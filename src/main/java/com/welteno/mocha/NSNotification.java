/*
 * Carries a notification's name, sender object and optional user-info map in final fields; both
 * factories call the public constructor, and the shorter one passes null for user info.
 */
package com.welteno.mocha;

import java.util.HashMap;

public class NSNotification
{	
	private final String name;
	private final Object object;
	private final HashMap< String, Object > info;

	public static NSNotification notificationWithNameAndObject( String name, Object object )
	{
		return new NSNotification( name, object, null );
	}
	
	public static NSNotification notificationWithNameObjectAndUserInfo( String aName, Object anObject, HashMap< String, Object > userInfo) {
		return new NSNotification( aName, anObject, userInfo );
	}
	
	public NSNotification( String name, Object object, HashMap< String, Object > userInfo)
	{
		this.name = name;
		this.object = object;
		// The map is stored as given, so later changes by the caller show through userInfo().
		this.info = userInfo;
	}

	public String name()
	{
		return name;
	}
	
	public Object object()
	{
		return object;
	}
	
	public HashMap< String, Object > userInfo()
	{
		return info;
	}
}
