// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves. The pixels
// are width * height * 4 bytes, each pixel B, G, R, A.
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREBitmapData extends FREObject
{
	private final int mWidth;
	private final int mHeight;
	private final ByteBuffer mBits;

	private FREBitmapData(int aWidth, int aHeight, ByteBuffer aBits)
	{
		super(null);
		mWidth = aWidth;
		mHeight = aHeight;
		mBits = aBits;
	}

	public static FREBitmapData newBitmapData(int aWidth, int aHeight, boolean aTransparent, Byte[] aFillColor) throws FREWrongThreadException
	{
		ByteBuffer tBits = ByteBuffer.allocateDirect(aWidth * aHeight * 4);
		for (int i = 0; i < aWidth * aHeight * 4; i++)
		{
			tBits.put(aFillColor[i % 4]);
		}
		return new FREBitmapData(aWidth, aHeight, tBits);
	}

	public void acquire() throws FREInvalidObjectException, FREWrongThreadException
	{
		mBits.rewind();
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException
	{
	}

	public int getWidth() throws FREInvalidObjectException, FREWrongThreadException
	{
		return mWidth;
	}

	public int getHeight() throws FREInvalidObjectException, FREWrongThreadException
	{
		return mHeight;
	}

	public ByteBuffer getBits() throws FREInvalidObjectException, FREWrongThreadException
	{
		return mBits;
	}

	/**
	 * Does nothing here; in AIR it marks the rectangle as changed so that it is redrawn after
	 * release.
	 */
	public void invalidateRect(int aX, int aY, int aWidth, int aHeight) throws FREInvalidObjectException, FREWrongThreadException
	{
	}
}
