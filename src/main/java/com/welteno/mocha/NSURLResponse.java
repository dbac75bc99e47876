/*
 * A value set once in the constructor and never changed; NSURLConnection builds an
 * NSHTTPURLResponse, which also takes a status code, and passes it on where an NSURLResponse is
 * expected.
 */
package com.welteno.mocha;

/**
 * What a URL load answered before its body: text encoding, MIME type and expected length (-1
 * when unknown).
 */
public class NSURLResponse extends NSObject
{
	private final String textEncodingName;
	private final String mimeType;
	private final long expectedContentLength;

	public NSURLResponse( String textEncodingName, String mimeType, long expectedContentLength )
	{
		this.textEncodingName = textEncodingName;
		this.mimeType = mimeType;
		this.expectedContentLength = expectedContentLength;
	}

	public String textEncodingName()
	{
		return textEncodingName;
	}

	public String MIMEType()
	{
		return mimeType;
	}

	public long expectedContentLength()
	{
		return expectedContentLength;
	}
}
