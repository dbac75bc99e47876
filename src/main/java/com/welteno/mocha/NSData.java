package com.welteno.mocha;

import android.util.Log;

import com.welteno.mocha.support.Base64Coder;
import com.welteno.mocha.support.HexUtility;
import com.welteno.mocha.support.Out;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Byte buffer kept as an ordered list of chunks, so data read from streams or appended by
 * reference is never joined into one array. Only the first length bytes of each chunk count.
 */
public class NSData extends NSObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stream reads allocate one 32768-byte array per read; a short read leaves the rest of that
	 * array unused.
	 */
	private static final int CHUNK_SIZE = 1024 * 32;

	protected final LinkedList< Chunk > chunks = new LinkedList< Chunk >();

	/**
	 * data may be longer than length; every reader here ignores bytes past length. The array is
	 * held by reference.
	 */
	protected static class Chunk implements Serializable
	{
		private static final long serialVersionUID = 1L;
		byte[] data;
		int length;

		public Chunk( byte[] data, int length )
		{
			this.data = data;
			this.length = length;
		}
	}

	protected NSData(){}

	/**
	 * Creates an empty NSData object.
	 * @return The new NSData object.
	 */
	public static NSData data()
	{
		return new NSData();
	}

	/**
	 * Creates a new NSData instance containing a given byte array.
	 * @param buf A byte array. This becomes the new NSData's underlying bytes.
	 * @return The new NSData instance.
	 */
	public static NSData dataWithBytesNoCopy( byte[] buf )
	{
		// No copy is made, so later writes to buf show through this object.
		return new NSData().initWithBytesAndLengthByReference( buf, buf.length );
	}

	/**
	 * Creates an NSData object from the contents of a given filename.
	 * @param filePath The path name of the file from which to create the NSData object.
	 * @return The new NSData object, or null if no file exists at filePath.
	 */
	public static NSData dataWithContentsOfFile( String filePath )
	{
		// Returns null both when the file is missing and when reading it fails.
		try
		{
			FileInputStream fis = new FileInputStream( filePath );
			try
			{
				return dataWithContentsOfStream( fis );
			}
			finally
			{
				fis.close();
			}
		}
		catch( IOException e )
		{
			return null;
		}
	}

	/**
	 * Creates a data object by getting the data from a remote URL via a synchronous (blocking) request. This is
	 * implemented via <code>NSURLConnection.sendSynchronousRequestReturningResponseAndError</code>.
	 * @param url URL to get data from. If this is null, null is returned.
	 * @param error If an error occurs, an NSError object describing the error is returned in it.
	 * @return The data object. On an error, null is returned.
	 */
	public static NSData dataWithContentsOfURL( NSURL url, Out< NSError > error )
	{
		if( url == null )
		{
			return null;
		}
		
		Out< NSURLResponse > response = new Out< NSURLResponse >();
		NSData result = NSURLConnection.sendSynchronousRequestReturningResponseAndError(
			NSURLRequest.requestWithURL( url ), response, error );
			
		// error must not be null. Any data received is discarded once an error has been reported.
		return error.hasValue() ? null : result;
	}
	
	/**
	 * Creates an NSData object from the contents of a given InputStream.
	 * @param fis The InputStream to create the NSData object from. Note that this will be read into memory in chunks.
	 * @return The new NSData object, or null if reading the stream failed.
	 */
	public static NSData dataWithContentsOfStream( InputStream fis )
	{
		return new NSData().initWithContentsOfStream( fis );
	}

	public NSData initWithBytesAndLengthByReference( byte[] bytes, int length )
	{
		addChunkByReference( new Chunk( bytes, length ) );
		return this;
	}

	private NSData initWithContentsOfStream( InputStream fis )
	{
		try
		{
			while( true )
			{
				// A fresh buffer on each pass, since the previous one now belongs to its chunk.
				byte[] buf = new byte[ CHUNK_SIZE ];
				int len = fis.read( buf );
				if ( len == -1 )
				{
					break;
				}

				// len may be below CHUNK_SIZE; the chunk records it so the unused tail is ignored.
				addChunkByReference( new Chunk( buf, len ) );
			}
		}
		catch( IOException e )
		{
			Log.e( "NSData", "initWithContentsOfStream failed", e );
			// Chunks read before the failure are dropped along with this object.
			return null;
		}

		return this;
	}

	public InputStream getInputStream()
	{
		return new NSDataInputStream();
	}

	/**
	 * Walks the live chunk list, so adding chunks while a stream is open makes the next chunk
	 * advance throw ConcurrentModificationException. Only single-byte read is overridden, so bulk
	 * reads go byte by byte through InputStream's defaults.
	 */
	private class NSDataInputStream extends InputStream
	{
		
		private final Iterator< Chunk > iterator;
		private Chunk current;
		private int position;

		public NSDataInputStream()
		{
			iterator = chunks.iterator();
			position = 0;
		}

		@Override
		public int read() throws IOException
		{
			// An exhausted chunk is dropped so the next one gets fetched.
			if ( current != null && position >= current.length )
			{
				current = null;
			}
			if ( current == null )
			{
				if ( ! iterator.hasNext() )
				{
					return -1;
				}
				current = iterator.next();
				position = 0;
				// the next chunk may be empty
				return read();
			}
			// Masked to 0..255 so a 0xFF byte is not mistaken for the end-of-stream value -1.
			return current.data[ position++ ] & 0xff;
		}

	}

	/**
	 * Copies the contents of the receiver into a new byte array.
	 * @return The new byte array copy of receiver's data. Returns null on failure.
	 */
	public byte[] bytes()
	{
		int length = length();

		// Empty data skips the copy, which would reject a zero length.
		if ( length == 0 )
		{
			return new byte[ 0 ];
		}

		byte[] buf = new byte[ length ];
		NSError err = getBytesLength( buf, length );
		// null only when the copy reported an error.
		return err == null ? buf : null;
	}

	/**
	 * Copies the receiver's contents into maxLength bytes of a given buffer.
	 * @param buf A buffer into which to copy data. Must not be null.
	 * @param maxLength The number of bytes to copy. length must not be less than or equal to zero.
	 * @return If receiver has data and there is a problem (e.g. buf is too small for length), returns a failed operation NSError object, otherwise returns null.
	 */
	public NSError getBytesLength( byte[] buf, int maxLength )
	{
		// should only return an error if self has data and there is a problem (i.e. buf is too small for length)
		if ( length() == 0 )
		{
			return null;
		}

		// The empty check above runs first, so empty data returns null even for a null buf or a
		// nonpositive maxLength.
		if ( buf == null )
		{
			HashMap< String, Object > userInfo = new HashMap< String, Object >();
			userInfo.put( "kNSErrorLocalizedFailureReasonErrorKey", "The parameter data is null." );
			return NSError.errorWithDomainCodeAndUserInfo( "kMochaDomain", -1000, userInfo );
		}

		if ( maxLength <= 0 )
		{
			HashMap< String, Object > userInfo = new HashMap< String, Object >();
			userInfo.put( "kNSErrorLocalizedFailureReasonErrorKey", "The parameter length is less than or equal to zero." );
			return NSError.errorWithDomainCodeAndUserInfo( "kMochaDomain", -1000, userInfo );
		}

		int pos = 0;
		for ( Chunk c : chunks )
		{
			// Example: chunks of 3 and 5 bytes with maxLength 4 copy 3 bytes, then 1. A maxLength
			// above length() copies everything and leaves the rest of buf untouched.
			int count = Math.min( maxLength - pos, c.length );
			try
			{
				// Throws when buf is shorter than maxLength; bytes copied before that stay in buf.
				System.arraycopy( c.data, 0, buf, pos, count );
			}
			catch ( Exception e )
			{
				HashMap< String, Object > userInfo = new HashMap< String, Object >();
				userInfo.put( "kNSErrorLocalizedFailureReasonErrorKey", e.getMessage() );
				return NSError.errorWithDomainCodeAndUserInfo( "kMochaDomain", -1001, userInfo );
			}

			pos += count;
			if ( pos >= maxLength )
			{
				break;
			}
		}

		return null;
	}

	/**
	 * Calculates an MD5 hash of the contents of the data and returns it in a string
	 */
	public String MD5Hash()
	{
		return HexUtility.toHexString( MD5HashBytes() );
	}

	/**
	 * Hashes the chunks in order without joining them. Returns null when MD5 is unavailable.
	 */
	private byte[] MD5HashBytes()
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance( "MD5" );

			for ( Chunk chunk : chunks )
			{
				md.update( chunk.data, 0, chunk.length );
			}

			byte[] result = md.digest();
			return result;
		}
		catch ( NoSuchAlgorithmException e )
		{
			Log.w("NSData", "MD5 is not available", e );
			return null;
		}
	}

	protected void addChunkByReference( Chunk chunk )
	{
		chunks.add( chunk );
	}

	/**
	 * Fills the last chunk's unused tail when the bytes fit, e.g. a 1000-byte read in a 32768-byte
	 * array takes up to 31768 more. Otherwise appends an exactly sized copy.
	 */
	protected void addChunkByCopy( byte[] data, int length )
	{
		if ( chunks.size() > 0 )
		{
			Chunk last = chunks.getLast();
			if ( last.length + length <= last.data.length )
			{
				System.arraycopy( data, 0, last.data, last.length, length );
				last.length += length;
				return;
			}
		}

		byte[] newData = new byte[ length ];
		System.arraycopy( data, 0, newData, 0, length );
		chunks.add( new Chunk( newData, newData.length ) );
	}

	/**
	 * Property: length
	 * Returns the number of bytes contained in the receiver.
	 * @return The number of bytes contained in the receiver.
	 */
	public int length()
	{
		// Recomputed on every call by walking all chunks; the int sum wraps past
		// Integer.MAX_VALUE.
		int length = 0;
		for ( Chunk chunk : chunks )
		{
			length += chunk.length;
		}
		return length;
	}

	/**
	 * Returns a string that displays the contents of the receiver.
	 * @return A string that displays the contents of the receiver.
	 */
	public String description()
	{
		StringBuilder b = new StringBuilder();
		for ( Chunk chunk : chunks )
		{
			// Chunk hex strings are joined with no separator.
			b.append( HexUtility.toHexString( chunk.data, 0, chunk.length ) );
		}
		return b.toString();
	}
	
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		for ( Chunk chunk : chunks )
		{
			// Each chunk is decoded on its own with the platform default charset.
			b.append( new String( chunk.data, 0, chunk.length ) );
		}
		return b.toString();
	}

	/**
	 * Writes the data of the receiver to the file specified by path.
	 * @param path The file to which to write the data. Creates the file if it does not exist.
	 * @param useAuxilary Ignored; the data is always written directly to path.
	 * @return true if the file is written successfully, otherwise false (i.e., if there was a problem writing to the file or creating the file).
	 */
	public boolean writeToFileAtomically(String path, boolean useAuxilary)
	{
		boolean success = true;

		try
		{
			// An existing file is truncated.
			OutputStream os = new FileOutputStream( path );

			for ( Chunk chunk : chunks )
			{
				os.write( chunk.data, 0, chunk.length );
			}

			os.close();
		}
		catch (IOException e)
		{
			success = false;
			Log.d("NSData", "Error writing to file: " + path, e );
		}

		return success;
	}

	/**
	 * @return the base-64 encoding of this data's contents
	 */
	public String base64Encoding()
	{
		// The result of getBytesLength is not checked; empty data gives an empty encoding.
		byte[] bytes = new byte[ length() ];
		getBytesLength( bytes, bytes.length );
		return String.valueOf( Base64Coder.encode( bytes ) );
	}
}
