package com.welteno.mocha;

public class NSMutableURLRequest extends NSURLRequest
{
	public void setURL( NSURL url )
	{
		this.url = url;
	}

	public void setCachePolicy( CachePolicy policy )
	{
		this.cachePolicy = policy;
	}

	/**
	 * The timeout is in seconds.
	 */
	public void setTimeoutInterval( float timeoutS )
	{
		this.timeoutS = timeoutS;
	}

	public void setHTTPMethod( String method )
	{
		this.httpMethod = method;
	}

	/**
	 * Argument order is value first, then header name.
	 */
	public void setValueForHTTPHeaderField( String value, String header )
	{
		this.headerFields.put( header, value );
	}
	
	/**
	 * Returns the value which corresponds to the given header field. 
	 * @param forHTTPHeaderField The header field to return
	 * @return The value of the given header field
	 */
	public String getHeaderValue( String forHTTPHeaderField )
	{
		return headerFields.get( forHTTPHeaderField );
	}

	public void setHTTPBody( CharSequence data )
	{
		// The sequence is stored as given, not copied.
		body = data;
	}
	
}
