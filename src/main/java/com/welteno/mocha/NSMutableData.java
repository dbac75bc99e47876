package com.welteno.mocha;

import android.util.Log;

import com.welteno.mocha.support.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang.NotImplementedException;

public class NSMutableData extends NSData
{
	private static final long serialVersionUID = 1L;

	/**
	 * Returns an empty NSMutableData object.
	 * @return An empty mutable data object.
	 */
	public static NSMutableData init()
	{
		return new NSMutableData();
	}

	/**
	 * Appends the bytes of a given buffer to self's contents.
	 * The buffer is kept by reference, not copied.
	 * @param byteData The buffer containing the data to append.
	 */
	public void appendDataByReference( byte[] byteData )
	{
		// The whole array is kept; a null byteData throws NullPointerException.
		addChunkByReference( new Chunk( byteData, byteData.length ) );
	}

	/**
	 * Appends a given NSData object to self, copying the chunk of memory that makes it up by reference.
	 * DO NOT modify otherData afterwards.
	 * @param otherData An NSData object to append to the receiver's contents.
	 */
	public void appendDataByReference( NSData otherData )
	{
		// Chunk objects are shared, not copied. Passing this object itself changes the list being
		// iterated and throws ConcurrentModificationException.
		for (Chunk c : otherData.chunks)
		{
			addChunkByReference(c);
		}
	}

	public String toString()
	{
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// All bytes are decoded as one UTF-8 stream, so characters spanning chunk boundaries
			// stay whole, unlike NSData.toString.
			StreamUtil.copy(getInputStream(), os);
			return os.toString( "UTF-8" );
		}
		catch (IOException e)
		{
			Log.e(getLogPrefix(), "NSMutableData: Failed to convert data to string", e );
			// Returns an empty string instead of throwing.
			return "";
		}
	}

	/**
	 * Sets the length of the receiver’s data.
	 * Only a length of 0 is supported, which removes all of the data; any other length throws NotImplementedException.
	 * @param length The length to apply to the receiver’s data.
	 */
	public void setLength(int length)
	{
		if ( length == 0 )
		{
			// Only drops references; arrays shared with other objects keep their contents.
			chunks.clear();
			return;
		}

		throw new NotImplementedException();
	}
}
