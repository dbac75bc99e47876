package com.welteno.mocha;

/**
 * Adds an HTTP status code, fixed at construction, to NSURLResponse.
 */
public class NSHTTPURLResponse extends NSURLResponse
{
	private final int statusCode;

	public NSHTTPURLResponse( String textEncodingName, String mimeType, long expectedContentLength, int statusCode )
	{
		super( textEncodingName, mimeType, expectedContentLength );
		this.statusCode = statusCode;
	}

	/**
	 * Returns the receiver's status code. The HTTP status code indicates how a web server responded to a request. 
	 */
	public int statusCode()
	{
		return statusCode;
	}
}
