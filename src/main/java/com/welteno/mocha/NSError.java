/*
 * Describes a failure as a domain, an integer code and a user-info map; callers such as NSData and
 * NSFileManager return it or store it in an Out holder instead of throwing.
 */
package com.welteno.mocha;

import java.util.HashMap;

public class NSError
{
	private String domain;
	private int code;
	private HashMap< String, Object > userInfo;

	public static NSError errorWithDomainCodeAndUserInfo( String domain, int code, HashMap< String, Object> userInfo )
	{
		return new NSError().initWithDomainCodeAndUserInfo( domain, code, userInfo );
	}

	public static NSError errorWithException( Exception exception )
	{
		HashMap< String, Object > userInfo = new HashMap< String, Object >();
		// Uses code 0 under the Java exception domain, and the exception itself travels in user
		// info.
		userInfo.put( "kNSErrorExceptionKey", exception );
		return new NSError().initWithDomainCodeAndUserInfo( "kNSErrorJavaExceptionDomain", 0, userInfo );
	}

	public NSError initWithDomainCodeAndUserInfo( String domain, int code, HashMap< String, Object> userInfo )
	{
		this.domain = domain;
		this.code = code;
		// The map is kept by reference, not copied, and may be null, as NSFileManager passes.
		this.userInfo = userInfo;

		return this;
	}

	public String getDomain()
	{
		return domain;
	}

	public int getCode()
	{
		return code;
	}

	public HashMap< String, Object> getUserInfo()
	{
		return userInfo;
	}

	public String toString()
	{
		return "NSError " + domain + "/" + code + ": " + userInfo;
	}
	
	public String description()
	{
		return toString();
	}
}
