/*
 * Both ways of loading share open, responseOf and bodyOf: open configures the connection and
 * writes the body, responseOf reads the status and content type into an NSHTTPURLResponse, and
 * bodyOf picks the stream to read. The delegate path runs each load on its own thread and posts
 * every callback through a Handler. The cancelled flag is checked on the worker thread and again
 * when each posted callback runs.
 */
package com.welteno.mocha;

import android.os.Handler;
import android.os.Looper;

import com.welteno.mocha.support.Out;
import com.welteno.mocha.support.Selector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Map;

/**
 * Loads a URL request over HttpURLConnection, either synchronously or on a thread of its own with
 * the delegate's callbacks delivered on the thread that started the load.
 */
public class NSURLConnection extends NSObject
{
	/**
	 * Volatile because cancel writes it on the caller's thread while the worker thread and the
	 * Handler's thread read it.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns the body, also for an HTTP error status, and fills in the HTTP response. When no
	 * response could be had, the error is set and null is returned.
	 */
	public static NSData sendSynchronousRequestReturningResponseAndError( NSURLRequest request, Out< NSURLResponse > response, Out< NSError > error )
	{
		HttpURLConnection connection = null;
		try
		{
			connection = open( request );
			NSHTTPURLResponse httpResponse = responseOf( connection );
			// Both the response holder and the error holder may be null when the caller does not
			// want them.
			if ( response != null )
			{
				response.setValue( httpResponse );
			}
			// Because bodyOf reads the error stream for statuses of 400 and above, a 404 page
			// comes back as data, with 404 in the response.
			return NSData.dataWithContentsOfStream( bodyOf( connection ) );
		}
		catch ( IOException e )
		{
			if ( error != null )
			{
				error.setValue( NSError.errorWithException( e ) );
			}
			return null;
		}
		finally
		{
			if ( connection != null )
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Starts loading the request. The delegate hears connectionDidReceiveResponse, then
	 * connectionDidReceiveData for each piece of the body and connectionDidFinishLoading, or
	 * connectionDidFailWithError, each with this connection first.
	 */
	public NSURLConnection initWithRequestDelegate( final NSURLRequest request, final Object delegate )
	{
		// A thread with no Looper, such as a plain worker, gets its callbacks on the main thread
		// instead.
		final Handler handler = new Handler( Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper() );
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				HttpURLConnection connection = null;
				try
				{
					connection = open( request );
					deliver( handler, delegate, "connectionDidReceiveResponse", responseOf( connection ) );
					InputStream body = bodyOf( connection );
					byte[] buffer = new byte[ 8192 ];
					int read;
					// cancel stops the read loop before the next chunk; connectionDidFinishLoading
					// is still posted but is dropped when it runs.
					while ( !cancelled && ( read = body.read( buffer ) ) > 0 )
					{
						// Copied because the buffer is reused for the next read before the posted
						// callback runs.
						deliver( handler, delegate, "connectionDidReceiveData", Arrays.copyOf( buffer, read ) );
					}
					deliver( handler, delegate, "connectionDidFinishLoading" );
				}
				catch ( IOException e )
				{
					deliver( handler, delegate, "connectionDidFailWithError", NSError.errorWithException( e ) );
				}
				finally
				{
					if ( connection != null )
					{
						connection.disconnect();
					}
				}
			}
		} ).start();
		return this;
	}

	/**
	 * No further callbacks reach the delegate.
	 */
	public void cancel()
	{
		cancelled = true;
	}

	private void deliver( Handler handler, final Object delegate, final String callback, Object... arguments )
	{
		// Example: deliver(h, d, "connectionDidReceiveData", bytes) ends in a call to
		// connectionDidReceiveData(this, bytes) on the delegate.
		final Object[] withConnection = new Object[ arguments.length + 1 ];
		withConnection[ 0 ] = this;
		System.arraycopy( arguments, 0, withConnection, 1, arguments.length );
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				// Checked again when the Runnable runs, so callbacks already posted before cancel
				// are dropped too.
				if ( !cancelled )
				{
					// A delegate that lacks a callback simply does not hear it.
					new Selector( callback ).invokeIfRespondsToSelectorWithError( null, delegate, withConnection );
				}
			}
		} );
	}

	private static HttpURLConnection open( NSURLRequest request ) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) request.url.toURL().openConnection();
		connection.setRequestMethod( request.httpMethod );
		// The seconds become milliseconds, so 60.0 gives 60000, applied separately to connecting
		// and to each read.
		connection.setConnectTimeout( (int) ( request.timeoutS * 1000 ) );
		connection.setReadTimeout( (int) ( request.timeoutS * 1000 ) );
		// Only ReloadIgnoringLocalAndRemoteCacheData turns caching off; every other policy leaves
		// it on.
		connection.setUseCaches( request.cachePolicy != NSURLRequest.CachePolicy.ReloadIgnoringLocalAndRemoteCacheData );
		for ( Map.Entry< String, String > header : request.headerFields.entrySet() )
		{
			connection.setRequestProperty( header.getKey(), header.getValue() );
		}
		if ( request.body != null )
		{
			connection.setDoOutput( true );
			OutputStream out = connection.getOutputStream();
			// The body's text is always sent as UTF-8.
			out.write( request.body.toString().getBytes( "UTF-8" ) );
			out.close();
		}
		return connection;
	}

	private static NSHTTPURLResponse responseOf( HttpURLConnection connection ) throws IOException
	{
		int status = connection.getResponseCode();
		String type = connection.getContentType();
		// Example: "text/html; charset=utf-8" gives the MIME type "text/html".
		String mimeType = type == null ? null : type.split( ";" )[ 0 ].trim();
		// The 8 skips "charset=" itself, so the example above gives "utf-8"; with no charset, the
		// encoding is null.
		String encoding = type == null || !type.contains( "charset=" ) ? null : type.substring( type.indexOf( "charset=" ) + 8 ).trim();
		// getContentLengthLong gives -1 when the server sends no length.
		return new NSHTTPURLResponse( encoding, mimeType, connection.getContentLengthLong(), status );
	}

	private static InputStream bodyOf( HttpURLConnection connection ) throws IOException
	{
		// getErrorStream can be null, for example when there is no body, so an empty stream stands
		// in and callers always get something to read.
		InputStream body = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return body != null ? body : new java.io.ByteArrayInputStream( new byte[ 0 ] );
	}
}
