/*
 * Runs one NSURLConnection load, gathering the body into an NSMutableData and reporting progress,
 * completion and failure to an optional target/selector pair and an optional delegate. A caller
 * builds one with dataWithURL or dataWithRequest, sets the target actions or delegate, then calls
 * startRequest, after which the connection calls the four @SelectorTarget methods. A non-null
 * connection marks a load in progress, and _releaseConnection cancels and clears it on finish,
 * failure or cancelRequest.
 */
package com.welteno.network;

import com.welteno.mocha.NSError;
import com.welteno.mocha.NSHTTPURLResponse;
import com.welteno.mocha.NSMutableData;
import com.welteno.mocha.NSNotification;
import com.welteno.mocha.NSNotificationCenter;
import com.welteno.mocha.NSObject;
import com.welteno.mocha.NSURL;
import com.welteno.mocha.NSURLConnection;
import com.welteno.mocha.NSURLRequest;
import com.welteno.mocha.NSURLResponse;
import com.welteno.mocha.support.Selector;
import com.welteno.mocha.support.SelectorTarget;

public class DMOHTTPRequest extends NSObject
{

	public static DMOHTTPRequest dataWithURL(NSURL inURL)
	{
		return new DMOHTTPRequest().initWithURL(inURL);
	}
	
	public static DMOHTTPRequest dataWithRequest(NSURLRequest inRequest)
	{
		return new DMOHTTPRequest().initWithRequest(inRequest);
	}
	
	/**
	 * Only the URL is stored; request() builds the NSURLRequest lazily on first use.
	 */
	private DMOHTTPRequest initWithURL(NSURL inURL)
	{
		this.url	= (NSURL)(inURL);
		this.data	= new NSMutableData();
		return this;
	}
	
	/**
	 * The url field stays null on this path, so url() returns null for requests made this way.
	 */
	private DMOHTTPRequest initWithRequest(NSURLRequest inRequest)
	{
		this.request	= inRequest;
		this.data		= new NSMutableData();
		return this;
	}
	
	public void startRequest()
	{ 	
		// A call while a connection is live does nothing. Resetting the data length means a
		// restart after release begins with an empty body.
		if (this.connection == null)
		{
			this.connection = new NSURLConnection().initWithRequestDelegate(this.request(), this);
			this.data.setLength(0);
		}
	}
	
	public void cancelRequest()
	{
		// Only cancels and clears the connection; neither the target nor the delegate is told.
		this._releaseConnection();
	}
	
	public void setTargetDoneActionAndErrorAction(Object inTarget, Selector inDoneAction, Selector inErrorAction)
	{
		this.target = inTarget;
		this.doneAction = inDoneAction;
		this.errorAction = inErrorAction;
	}
	
	public Object object()
	{
		return this.object;
	}
	
	public void setObject(Object anObject)
	{
		this.object =  anObject;
	}
	
	public DMOHTTPRequestDelegate delegate()
	{
		return this.delegate;
	}
	
	public void setDelegate(DMOHTTPRequestDelegate aDelegate)
	{
		this.delegate = aDelegate;
	}
	
	public NSURLRequest request()
	{
		if (this.request == null)
		{
			// Built once and cached, with the protocol's cache policy and a 60-second timeout.
			this.request = NSURLRequest.requestWithURLCachePolicyAndTimeoutInterval(this.url, NSURLRequest.CachePolicy.NSURLRequestUseProtocolCachePolicy, 60.0F);
		}
		return this.request;
	}
	
	public NSURL url()
	{
		return this.url;
	}
	
	public NSMutableData data()
	{
		return this.data;
	}
	
	public int getCompleteProgress()
	{
		return this.completeProgress;
	}
	
	public boolean loading()
	{
		return this.connection != null;
	}
	
	public boolean determinateLength()
	{
		// A zero or negative expected length counts as unknown, and then no percentage is
		// computed.
		return this.expectedContentLength > 0L;
	}
	@SelectorTarget
	public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response)
	{
		// A status of 500 or more posts the backend failure notification, but loading goes on and
		// later ends through connectionDidFinishLoading.
		if (((NSHTTPURLResponse)response).statusCode() >= 500)
		{
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithNameAndObject(DMOBackendResponse.kDMOBackendConnectionFailureNotification, null));
		}
		// Clearing the buffer on each response keeps bytes from an earlier response out of the
		// final body.
		this.data.setLength(0);
		this.expectedContentLength = response.expectedContentLength();
		this._computeCompleteProgress();
	}
	@SelectorTarget
	public void connectionDidReceiveData(NSURLConnection connection, byte anData[])
	{
		this.data.appendDataByReference(anData);
		// The running total is the whole buffer length, not the size of this chunk.
		this.receivedContentLength = this.data.length();
		this._computeCompleteProgress();
	}
	@SelectorTarget
	public void connectionDidFailWithError(NSURLConnection connection, NSError error)
	{
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithNameAndObject(DMOBackendResponse.kDMOBackendConnectionFailureNotification, null));
		// The callbacks run before _releaseConnection, so loading() still reports true inside
		// them.
		if (this.target != null && this.errorAction != null)
		{
			NSObject.performSelectorWithObject(this.target, this.errorAction, this);
		}
		if (this.delegate != null)
		{
			this.delegate.httpRequestDidFailWithError(this, error);
		}
		this._releaseConnection();
	}
	@SelectorTarget
	public void connectionDidFinishLoading(NSURLConnection connection)
	{
		if (this.target != null && this.doneAction != null)
		{
			NSObject.performSelectorWithObject(this.target, this.doneAction, this);
		}
		if (this.delegate != null)
		{
			this.delegate.httpRequestDidFinishLoading(this);
		}
		this._releaseConnection();
	}
	
	private void _releaseConnection()
	{
		if (this.connection != null)
		{
			this.connection.cancel();
			this.connection = null;
		}
	}
	
	private void _computeCompleteProgress()
	{
		int originalProgress = this.completeProgress;
		if (this.determinateLength())
		{
			// The multiply is done in long so it cannot overflow int; for example 2500 of 10000
			// bytes gives 250000 / 10000 = 25. If more bytes arrive than were expected, the value
			// passes 100.
			this.completeProgress = (int) ((double) (100L * this.receivedContentLength) / this.expectedContentLength);
		}
		// The first call always reports, even at 0%. After that, the delegate only hears about
		// changed values.
		if (originalProgress != this.completeProgress || !this.sentProgressOnce)
		{
			this.sentProgressOnce = true;
			if (this.delegate != null)
			{
				this.delegate.httpRequestChangedCompleteProgress(this, this.completeProgress);
			}
		}
	}
	
	Object target;
	Selector doneAction;
	Selector errorAction;
	Object object;
	NSURLRequest request;
	NSURLConnection connection;
	NSURL url;
	NSMutableData data;
	DMOHTTPRequestDelegate delegate;
	long receivedContentLength;
	long expectedContentLength;
	/**
	 * Starts at 0 and keeps its last value while the length is unknown.
	 */
	int completeProgress;
	boolean sentProgressOnce;
	
	/**
	 * Package-private, so only types in this package can implement it; a delegate must supply all
	 * three callbacks.
	 */
	interface DMOHTTPRequestDelegate
	{

		public void httpRequestChangedCompleteProgress(DMOHTTPRequest request, int progress);

		public void httpRequestDidFailWithError(DMOHTTPRequest request, NSError error);

		public void httpRequestDidFinishLoading(DMOHTTPRequest request);
	}

}
