/*
 * A plain holder that NSURLConnection reads field by field. The fields are protected, so the
 * method, headers and body are set from this package or from subclasses.
 */
package com.welteno.mocha;

import java.util.HashMap;

/**
 * A URL load request: the URL, cache policy, timeout in seconds, HTTP method, headers and body.
 */
public class NSURLRequest extends NSObject
{
	public enum CachePolicy
	{
		NSURLRequestUseProtocolCachePolicy,
		ReloadIgnoringLocalAndRemoteCacheData,
	}

	protected NSURL url;
	protected CachePolicy cachePolicy = CachePolicy.NSURLRequestUseProtocolCachePolicy;
	/**
	 * In seconds; NSURLConnection turns it into milliseconds for both timeouts.
	 */
	protected float timeoutS = 60.0F;
	protected String httpMethod = "GET";
	protected final HashMap< String, String > headerFields = new HashMap< String, String >();
	/**
	 * Null means no body is written; any other value makes open switch output on and send its
	 * text.
	 */
	protected CharSequence body;

	public static NSURLRequest requestWithURL( NSURL url )
	{
		return requestWithURLCachePolicyAndTimeoutInterval( url, CachePolicy.NSURLRequestUseProtocolCachePolicy, 60.0F );
	}

	public static NSURLRequest requestWithURLCachePolicyAndTimeoutInterval( NSURL url, CachePolicy cachePolicy, float timeoutS )
	{
		NSURLRequest request = new NSURLRequest();
		request.url = url;
		request.cachePolicy = cachePolicy;
		request.timeoutS = timeoutS;
		return request;
	}
}
