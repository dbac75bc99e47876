/*
 * A square weight grid together with Factor and Offset, filled by setAll or applyConfig and used
 * by computeConvolution3x3. Only the top-left 3x3 of the grid is read there, so the grid must be
 * at least 3 on each side.
 */
package com.solderel.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A square kernel applied to each channel of a bitmap: the weighted sum of a pixel's neighbourhood
 * is divided by Factor, Offset is added and the result is clamped to 0..255.
 */
public class ConvolutionMatrix
{
	/**
	 * Indexed [row][column], which matches the [j][i] reads in computeConvolution3x3.
	 */
	public double[][] Matrix;
	public double Factor = 1;
	public double Offset = 0;

	public ConvolutionMatrix(int aSize)
	{
		// The size sets both dimensions, and every cell starts at 0.
		Matrix = new double[aSize][aSize];
	}

	public void setAll(double aValue)
	{
		for (double[] tRow : Matrix)
		{
			java.util.Arrays.fill(tRow, aValue);
		}
	}

	public void applyConfig(double[][] aConfig)
	{
		for (int y = 0; y < Matrix.length; y++)
		{
			// Copies Matrix.length values from each of the first Matrix.length rows of aConfig, so
			// aConfig must be at least that large in both directions.
			System.arraycopy(aConfig[y], 0, Matrix[y], 0, Matrix.length);
		}
	}

	/**
	 * Returns a new bitmap in which every pixel with a full 3x3 neighbourhood is convolved; the
	 * one-pixel border and each pixel's alpha are kept from the source.
	 */
	public static Bitmap computeConvolution3x3(Bitmap aSource, ConvolutionMatrix aMatrix)
	{
		int tWidth = aSource.getWidth();
		int tHeight = aSource.getHeight();
		Bitmap tResult = Bitmap.createBitmap(tWidth, tHeight, aSource.getConfig());
		int[] tIn = new int[tWidth * tHeight];
		aSource.getPixels(tIn, 0, tWidth, 0, 0, tWidth, tHeight);
		// Because tOut starts as a copy, border pixels keep their source values; neighbours are
		// always read from the untouched tIn, so a pixel that has already been written never feeds
		// the next one.
		int[] tOut = tIn.clone();

		// Only pixels whose row and column are both between 1 and size minus 2 are convolved; a
		// bitmap under 3 pixels wide or high comes back as a plain copy.
		for (int y = 1; y < tHeight - 1; y++)
		{
			for (int x = 1; x < tWidth - 1; x++)
			{
				double tRed = 0, tGreen = 0, tBlue = 0;
				for (int j = 0; j < 3; j++)
				{
					for (int i = 0; i < 3; i++)
					{
						// For x = 1, y = 1, the corner weight i = 0, j = 0 reads tIn[0], the
						// top-left pixel.
						int tPixel = tIn[(y + j - 1) * tWidth + x + i - 1];
						double tWeight = aMatrix.Matrix[j][i];
						tRed += Color.red(tPixel) * tWeight;
						tGreen += Color.green(tPixel) * tWeight;
						tBlue += Color.blue(tPixel) * tWeight;
					}
				}
				// With a sharpen grid (centre 9, the rest -1, Factor 1, Offset 0), a flat area of
				// red 100 gives 900 - 800 = 100 and is left unchanged.
				tOut[y * tWidth + x] = Color.argb(Color.alpha(tIn[y * tWidth + x]), Clamp(tRed, aMatrix), Clamp(tGreen, aMatrix), Clamp(tBlue, aMatrix));
			}
		}
		tResult.setPixels(tOut, 0, tWidth, 0, 0, tWidth, tHeight);
		return tResult;
	}

	private static int Clamp(double aSum, ConvolutionMatrix aMatrix)
	{
		// Example: a sum of 600 with Factor 2 and Offset 10 gives 310, which is capped at 255.
		// With Factor 0, a positive sum becomes 255, while a negative or zero sum becomes 0.
		return (int)Math.min(255, Math.max(0, aSum / aMatrix.Factor + aMatrix.Offset));
	}
}
