// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves. Setting the
// "length" property resizes the array, keeping what fits.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject
{
	private byte[] mBytes = new byte[0];

	private FREByteArray()
	{
		super(null);
	}

	public static FREByteArray newByteArray() throws FREWrongThreadException
	{
		return new FREByteArray();
	}

	@Override
	public void setProperty(String aName, FREObject aValue) throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException, IllegalStateException
	{
		if ("length".equals(aName))
		{
			mBytes = Arrays.copyOf(mBytes, aValue.getAsInt());
		}
		super.setProperty(aName, aValue);
	}

	/**
	 * Empty here, so the bytes can be read at any time; AIR requires acquire before getLength or
	 * getBytes, and release after.
	 */
	public void acquire() throws FREInvalidObjectException, FREWrongThreadException
	{
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException
	{
	}

	public long getLength() throws FREInvalidObjectException, FREWrongThreadException
	{
		return mBytes.length;
	}

	/** A view of the bytes: what is put into it lands in the array. */
	public ByteBuffer getBytes() throws FREInvalidObjectException, FREWrongThreadException
	{
		return ByteBuffer.wrap(mBytes);
	}
}
