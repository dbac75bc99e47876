/*
 * Tests the image filter extension, which keeps an input bitmap set by SetInput, records a filter
 * chosen by a Filter or SetVignette call, and produces the result on Render. Each check sets a
 * fresh input first, so no filter runs on another's output. Byte-level comparisons work on the raw
 * AIR bitmap buffer, four bytes per pixel. The convolution helpers are called directly on Android
 * bitmaps, outside the host.
 */
package com.solderel.imagefilter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import example.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterExtensionTest
{
	private final Host mHost = new Host(new ImageFilterExtension(), "");

	/**
	 * An 8x8 image in AIR's byte order whose first and third bytes are equal in each pixel, so it
	 * reads the same whichever of the two a bitmap takes as red.
	 */
	private static FREBitmapData input() throws Exception
	{
		// Starts with every pixel opaque; the loop then rewrites the three colour bytes.
		FREBitmapData tImage = FREBitmapData.newBitmapData(8, 8, false, new Byte[] { 0, 0, 0, (byte)0xFF });
		ByteBuffer tBits = tImage.getBits();
		for (int i = 0; i < 64; i++)
		{
			// Over 64 pixels, the outer bytes run from 40 to 229 and the middle byte from 200 down
			// to 74, so no two pixels match and all values stay within 0..255.
			byte tValue = (byte)(40 + i * 3);
			tBits.put(i * 4, tValue).put(i * 4 + 1, (byte)(200 - i * 2)).put(i * 4 + 2, tValue);
		}
		return tImage;
	}

	private static byte[] bytesOf(FREObject aImage) throws Exception
	{
		ByteBuffer tBits = ((FREBitmapData)aImage).getBits();
		byte[] tBytes = new byte[tBits.capacity()];
		// Reads from the start of the buffer whatever position an earlier read left; capacity is 8
		// * 8 * 4 = 256 bytes.
		tBits.rewind();
		tBits.get(tBytes);
		return tBytes;
	}

	/**
	 * number and integer differ only in the Java overload chosen, which decides whether the
	 * argument reaches the extension as a double or an int.
	 */
	private static FREObject number(double aValue) throws Exception
	{
		return FREObject.newObject(aValue);
	}

	private static FREObject integer(int aValue) throws Exception
	{
		return FREObject.newObject(aValue);
	}

	private static FREArray colorMatrix() throws Exception
	{
		FREObject[] tValues = new FREObject[20];
		for (int i = 0; i < 20; i++)
		{
			// Indexes 0, 6, 12 and 18 are the diagonal of a 4x5 matrix, with row r, column r at
			// 6r, so each of the four channels is halved with no offset.
			tValues[i] = number(i % 6 == 0 ? 0.5 : 0);
		}
		return FREArray.newArray(tValues);
	}

	@Test
	public void renderGivesBackTheInput() throws Exception
	{
		FREBitmapData tInput = input();
		mHost.call("Init");
		mHost.call("SetInput", tInput);
		mHost.call("NoFilter");
		// With no filter, the rendered bytes must equal the input byte for byte.
		assertEquals(java.util.Arrays.toString(bytesOf(tInput)), java.util.Arrays.toString(bytesOf(mHost.call("Render"))));
	}

	@Test
	public void blackAndWhiteAndZeroSaturationMakeEveryPixelGrey() throws Exception
	{
		mHost.call("SetInput", input());
		mHost.call("FilterBlackAndWhite", number(1.0));
		byte[] tOut = bytesOf(mHost.call("Render"));
		mHost.call("SetInput", input());
		mHost.call("FilterBright2", integer(0), number(1.1), number(0.0));
		byte[] tDesaturated = bytesOf(mHost.call("Render"));
		// Steps one pixel at a time and checks that the three colour bytes match, leaving alpha
		// out.
		for (int i = 0; i < tOut.length; i += 4)
		{
			assertEquals(tOut[i], tOut[i + 1]);
			assertEquals(tOut[i + 1], tOut[i + 2]);
			assertEquals(tDesaturated[i], tDesaturated[i + 1]);
			assertEquals(tDesaturated[i + 1], tDesaturated[i + 2]);
		}
	}

	@Test
	public void everyFilterChangesTheImage() throws Exception
	{
		Object[][] tCalls = {
			{ "FilterBright1", integer(0), number(1.5) },
			{ "FilterBright2", integer(2), number(1.5), number(0.2) },
			{ "FilterBright3", integer(1), number(1.5), number(40) },
			{ "FilterOld1", integer(20), number(1), number(0.5), number(0.2), number(10) },
			{ "FilterOld2", integer(40), number(0.2), number(0.5), number(1), number(-10) },
			{ "FilterCool", integer(3), number(1.5), integer(2), number(0.8), number(0.5) },
			{ "FilterHot", integer(1), number(1.5), number(0.5) },
			{ "FilterPink", integer(300) },
			{ "FilterCrisp", integer(0), number(1.2), number(1.8) },
			{ "FilterRich", integer(1), number(1.4), number(-30) },
			{ "FilterCharlie", number(0.6) },
			{ "FilterSepia", integer(30), number(1), number(0.2), number(0.6) },
			{ "FilterAbyss", integer(3), number(1.4), number(0.5), number(0.8), number(1.2), number(1.3) },
			{ "FilterJohns", integer(1), number(1.3), integer(3), number(0.7), number(20) },
			{ "FilterSunburn", number(1.2), colorMatrix() },
			{ "FilterTodd", integer(20), number(1), number(0.2), number(0.6), colorMatrix() },
			{ "FilterHoss", integer(2), number(1.4), number(30) },
			{ "FilterDylan", integer(1), number(1.5), integer(3), number(0.5) },
			{ "FilterTaylor", integer(1), number(1.5) },
			{ "FilterEarlyBird", colorMatrix() },
			{ "SetVignette", number(1.2) },
		};
		for (Object[] tCall : tCalls)
		{
			FREBitmapData tInput = input();
			mHost.call("SetInput", tInput);
			// Drops the function name from the row; the rest are the call's arguments in order.
			FREObject[] tArgs = new FREObject[tCall.length - 1];
			System.arraycopy(tCall, 1, tArgs, 0, tArgs.length);
			mHost.call((String)tCall[0], tArgs);
			// The filter name is the failure message, so a filter that leaves the image unchanged
			// is named.
			assertNotEquals((String)tCall[0], java.util.Arrays.toString(bytesOf(tInput)), java.util.Arrays.toString(bytesOf(mHost.call("Render"))));
		}
	}

	@Test
	public void vignetteDarkensTheCornersOnly() throws Exception
	{
		mHost.call("SetInput", input());
		// Rendered before any filter is set, to serve as the baseline.
		byte[] tBefore = bytesOf(mHost.call("Render"));
		mHost.call("SetVignette", number(1.6));
		byte[] tAfter = bytesOf(mHost.call("Render"));
		// (4 * 8 + 4) * 4 + 1 = 145: the middle byte of the pixel at row 4, column 4, near the
		// centre of the 8x8 image.
		int tCentre = (4 * 8 + 4) * 4 + 1;
		assertEquals(tBefore[tCentre], tAfter[tCentre]);
		// Byte 1 is the middle byte of the top-left corner pixel.
		assertTrue((tAfter[1] & 0xFF) < (tBefore[1] & 0xFF));
	}

	@Test
	public void encodeWritesAJpeg() throws Exception
	{
		FREByteArray tBytes = FREByteArray.newByteArray();
		// The 8x8 input is written at 16x4, so the requested size is used even when it changes the
		// aspect ratio.
		mHost.call("Encode", input(), tBytes, integer(16), integer(4));
		byte[] tJpeg = new byte[(int)tBytes.getLength()];
		tBytes.getBytes().get(tJpeg);
		Bitmap tDecoded = BitmapFactory.decodeByteArray(tJpeg, 0, tJpeg.length);
		assertEquals(16, tDecoded.getWidth());
		assertEquals(4, tDecoded.getHeight());
	}

	@Test
	public void internalDirectoryIsTheAppsPictures() throws Exception
	{
		assertEquals(mHost.mActivity.getExternalFilesDir("Pictures").getAbsolutePath(), mHost.call("GetInternalDirectory").getAsString());
	}

	private static Bitmap stepEdge()
	{
		// Six columns and three rows: columns 0 to 2 black and 3 to 5 white, the same in every
		// row, so only horizontal neighbours change the results.
		Bitmap tImage = Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 6; x++)
		{
			for (int y = 0; y < 3; y++)
			{
				tImage.setPixel(x, y, x < 3 ? Color.BLACK : Color.WHITE);
			}
		}
		return tImage;
	}

	@Test
	public void convolutionsBlurAndSharpenAStepEdge()
	{
		// ApplyGaussianBlur is called on the context instance, while smooth and Sharpen are
		// static.
		Bitmap tBlurred = ((ImageFilterContext)mHost.mContext).ApplyGaussianBlur(stepEdge());
		assertEquals(0, Color.red(tBlurred.getPixel(1, 1)));
		// These values match weights of 1, 2, 1 across the edge: (0 + 0 + 255) / 4 truncates to
		// 63, and (0 + 2 * 255 + 255) / 4 to 191.
		assertEquals(63, Color.red(tBlurred.getPixel(2, 1)));
		assertEquals(191, Color.red(tBlurred.getPixel(3, 1)));
		assertEquals(255, Color.red(tBlurred.getPixel(4, 1)));
		// The leftmost pixel stays fully black, alpha included.
		assertEquals(Color.BLACK, tBlurred.getPixel(0, 1));

		Bitmap tSmoothed = ImageFilterContext.smooth(stepEdge(), 1);
		assertEquals(86, Color.red(tSmoothed.getPixel(2, 1)));
		assertEquals(1, Color.red(tSmoothed.getPixel(1, 1)));

		Bitmap tSharpened = ImageFilterContext.Sharpen(stepEdge(), 12);
		// The sharpened values sit at the ends of the range, so results stay within 0..255 on both
		// sides of the edge.
		assertEquals(0, Color.red(tSharpened.getPixel(2, 1)));
		assertEquals(255, Color.red(tSharpened.getPixel(3, 1)));
		assertEquals(255, Color.red(tSharpened.getPixel(4, 1)));
	}
}
