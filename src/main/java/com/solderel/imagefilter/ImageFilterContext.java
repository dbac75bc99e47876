/*
 * Connects an AIR native extension to Android bitmap processing. The constructor registers named
 * functions, which getFunctions hands to the runtime, and they all share one working Bitmap held
 * in mImage. SetInput copies an AIR BitmapData into that bitmap and records its size. Each Filter*
 * entry rewrites the bitmap by chaining the pixel methods below, and Render copies the result into
 * a fresh AIR BitmapData. SetInput must run before any filter or Render, because mImage starts out
 * null. Encode and GetInternalDirectory work only on their own arguments and leave mImage
 * untouched.
 */
package com.solderel.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Environment;
import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ImageFilterContext extends FREContext 
{
	public static final String TAG = "ImageFilterContext";
	
	
	/**
	 * The working image that every filter reads and replaces. Each filter entry stores the
	 * returned bitmap back here, so the next call sees the accumulated result.
	 */
	public Bitmap 		mImage = null;
	/**
	 * Holds the last AIR bitmap passed to SetInput. It is only acquired long enough to copy its
	 * pixels out.
	 */
	public FREBitmapData mBitmapData = null;
	/**
	 * Width and height recorded by SetInput. Render sizes its pixel array and its output from
	 * these rather than from mImage, so every filter must keep the bitmap's dimensions, which all
	 * the filters here do.
	 */
	private int 		mImageWidth;
	private int 		mImageHeight;
	
	/**
	 * Name-to-function table built once in the constructor and returned unchanged by getFunctions.
	 * The string keys are the names the extension's callers use.
	 */
	private HashMap<String, FREFunction> mFunctions;
	
	public ImageFilterContext()
	{
		super();
		
		mFunctions = new HashMap<String, FREFunction>();
		
		//	Image initialization
		mFunctions.put( "Init", new ImageFilterFunction("Init"){
			// Returns null without touching any state.
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				return null;
			}
		});
		
		//	Input image
		mFunctions.put( "SetInput", new ImageFilterFunction("SetInput"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// aArgs[0] must be an AIR BitmapData. Acquiring it locks it so its size and pixel
				// buffer can be read. The bytes are copied straight into a new ARGB_8888 bitmap
				// with no reordering, and the lock is dropped once the copy is done.
				mBitmapData = ((FREBitmapData)aArgs[0]);
				
				mBitmapData.acquire();
				mImageWidth = mBitmapData.getWidth();
				mImageHeight = mBitmapData.getHeight();
				
				// copyPixelsFromBuffer needs width × height × 4 bytes from the buffer's position.
				// The new bitmap replaces any previous image, so earlier filter results are
				// discarded.
				mImage = Bitmap.createBitmap( mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888  );
				mImage.copyPixelsFromBuffer( mBitmapData.getBits() );
				mBitmapData.release();
				
				return null;
			}
		});
		
		// Returns null and leaves mImage as it is, so a following Render shows the image
		// unfiltered, or with whatever filters ran earlier.
		mFunctions.put( "NoFilter", new ImageFilterFunction("NoFilter"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				return null;
			}
		});
		
		mFunctions.put( "FilterBright1", new ImageFilterFunction("FilterBright1"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// aArgs[0] selects the channel for Boost (0 all, 1 red, 2 green, 3 blue) and
				// aArgs[1] is the multiplier.
				int type 		= aArgs[0].getAsInt();
				float percent 	= (float)aArgs[1].getAsDouble();
				
				mImage = Boost( mImage, type, percent );
				
				return null;
			}
		});
		
		mFunctions.put( "FilterBright2", new ImageFilterFunction("FilterBright2"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// The same boost as FilterBright1, then aArgs[2] scales the HSV saturation of the
				// boosted result.
				int type 		= aArgs[0].getAsInt();
				float percent 	= (float)aArgs[1].getAsDouble();
				float saturation = (float)aArgs[2].getAsDouble();
				
				mImage = Boost( mImage, type, percent );
				mImage = ChangeSaturation( mImage, saturation );
				
				return null;
			}
		});
		
		mFunctions.put( "FilterBright3", new ImageFilterFunction("FilterBright3"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// A boost followed by an additive brightness shift. FilterRich and FilterHoss run
				// the same two steps with the same argument layout.
				int type 		= aArgs[0].getAsInt();
				float percent 	= (float)aArgs[1].getAsDouble();
				float brightness = (float)aArgs[2].getAsDouble();
				
				mImage = Boost( mImage, type, percent );
				mImage = ChangeBrightness( mImage, brightness );
				
				return null;
			}
		});
		
		mFunctions.put( "FilterOld1", new ImageFilterFunction("FilterOld1"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// The arguments are the tone depth, the three per-channel factors that scale it,
				// then a brightness offset applied after the sepia step.
				int depth  		= aArgs[0].getAsInt();
				float red 		= (float)aArgs[1].getAsDouble();
				float green 	= (float)aArgs[2].getAsDouble();
				float blue 		= (float)aArgs[3].getAsDouble();
				float brightness = (float)aArgs[4].getAsDouble();

				mImage = createSepiaToningEffect(mImage, depth, red, green, blue);
				mImage = ChangeBrightness( mImage, brightness );
				return null;
			}
		});
		
		mFunctions.put( "FilterOld2", new ImageFilterFunction("FilterOld2"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// Same steps and argument layout as FilterOld1.
				int depth  		= aArgs[0].getAsInt();
				float red 		= (float)aArgs[1].getAsDouble();
				float green 	= (float)aArgs[2].getAsDouble();
				float blue 		= (float)aArgs[3].getAsDouble();
				float brightness = (float)aArgs[4].getAsDouble();

				mImage = createSepiaToningEffect(mImage, depth, red, green, blue);
				mImage = ChangeBrightness( mImage, brightness );
				return null;
			}
		});
		
		mFunctions.put( "FilterCool", new ImageFilterFunction("FilterCool"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// Saturation changes here before the two boosts, unlike FilterHot, so the
				// multipliers act on the resaturated colours. Two boosts let two different
				// channels be scaled, or one channel twice.
				int type1  	   	 = aArgs[0].getAsInt();
				float percent1 	 = (float)aArgs[1].getAsDouble();
				int type2  	   	 = aArgs[2].getAsInt();
				float percent2 	 = (float)aArgs[3].getAsDouble();
				float saturation = (float)aArgs[4].getAsDouble();
  
				mImage = ChangeSaturation( mImage, saturation );
				mImage = Boost( mImage, type1, percent1 );
				mImage = Boost( mImage, type2, percent2 );
				return null;
			}
		});
		
		mFunctions.put( "FilterHot", new ImageFilterFunction("FilterHot"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// Boost first, then saturation. The arguments are type, percent and saturation, in
				// that order.
				int type  	   	 = aArgs[0].getAsInt();
				float percent 	 = (float)aArgs[1].getAsDouble();
				float saturation = (float)aArgs[2].getAsDouble();
  
				mImage = Boost( mImage, type, percent );
				mImage = ChangeSaturation( mImage, saturation );
				return null;
			}
		});
		
		mFunctions.put( "FilterPink", new ImageFilterFunction("FilterPink"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// Every pixel is given this hue in degrees while keeping its own saturation, value
				// and alpha.
				int hue  	   	 = aArgs[0].getAsInt();

				mImage = SetHue( mImage, hue );
				return null;
			}
		});
		
		mFunctions.put( "FilterBlackAndWhite", new ImageFilterFunction("FilterBlackAndWhite"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// Greyscale, then gamma; FilterCharlie does the same. The image is already grey
				// when the gamma table is applied per channel, so the output stays grey.
				float gamma  	   	 = (float)aArgs[0].getAsDouble();

				mImage = Greyscale( mImage );
				mImage = changeGamma( mImage, gamma );
				return null;
			}
		});
		
		mFunctions.put( "FilterCrisp", new ImageFilterFunction("FilterCrisp"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// Boost, then the gamma curve on all three channels.
				int type  	   	 = aArgs[0].getAsInt();
				float percent 	 = (float)aArgs[1].getAsDouble();
				float gamma   	 = (float)aArgs[2].getAsDouble();
  
				mImage = Boost( mImage, type, percent );
				mImage = changeGamma( mImage, gamma );
				return null;
			}
		});
 
		mFunctions.put( "FilterRich", new ImageFilterFunction("FilterRich"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				int type  	   	 	= aArgs[0].getAsInt();
				float percent  	 	= (float)aArgs[1].getAsDouble();
				float brightness 	= (float)aArgs[2].getAsDouble();
  
				mImage = Boost( mImage, type, percent );
				mImage = ChangeBrightness( mImage, brightness );
				return null;
			}
		});
  
		mFunctions.put( "FilterCharlie", new ImageFilterFunction("FilterCharlie"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				float gamma = (float)aArgs[0].getAsDouble();

				mImage = Greyscale( mImage );
				mImage = changeGamma( mImage, gamma );
				return null;
			}
		});
  
		mFunctions.put( "FilterSepia", new ImageFilterFunction("FilterSepia"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{  
				// The locals are passed in the order red, blue, green, so aArgs[2] feeds the
				// aGreen parameter and aArgs[3] feeds aBlue.
				int depth = aArgs[0].getAsInt();
				float red = (float)aArgs[1].getAsDouble();
				float blue = (float)aArgs[2].getAsDouble();
				float green = (float)aArgs[3].getAsDouble();

				mImage = createSepiaToningEffect( mImage, depth, red, blue, green );
				return null;
			}
		});
		
		mFunctions.put( "FilterAbyss", new ImageFilterFunction("FilterAbyss"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{  
				// The arguments are boost type and multiplier, three per-channel multipliers for
				// ColorFilter, then gamma. The steps run boost, channel scaling, then gamma.
				int type = aArgs[0].getAsInt();
				float percent = (float)aArgs[1].getAsDouble();
				float r_filter = (float)aArgs[2].getAsDouble();
				float g_filter = (float)aArgs[3].getAsDouble();
				float b_filter = (float)aArgs[4].getAsDouble();
				float gamma = (float)aArgs[5].getAsDouble();

				mImage = Boost( mImage, type, percent );
				mImage = ColorFilter( mImage, r_filter, g_filter, b_filter );
				mImage = changeGamma( mImage, gamma );
				return null;
			}
		});
		
		mFunctions.put( "FilterJohns", new ImageFilterFunction("FilterJohns"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{  
				// Two boosts followed by a shift of 255 × val on every channel.
				int type1 		= aArgs[0].getAsInt();
				float percent1 	= (float)aArgs[1].getAsDouble();
				int type2 		= aArgs[2].getAsInt();
				float percent2 	= (float)aArgs[3].getAsDouble();
				float val 		= (float)aArgs[4].getAsDouble();

				mImage = Boost( mImage, type1, percent1 );
				mImage = Boost( mImage, type2, percent2 );
				mImage = ChangeBrightness( mImage, val );
				return null;
			}
		});
   
		mFunctions.put( "FilterSunburn", new ImageFilterFunction("FilterSunburn"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{  
				// aArgs[1] is a flat array converted entry by entry into floats, each logged.
				// changeBitmapColor reads the result as a 4×5 colour matrix, and it runs before
				// the gamma curve.
				float gamma = (float)aArgs[0].getAsDouble();
				FREArray tmpMatrix = (FREArray)aArgs[1];
				
				int length = (int)tmpMatrix.getLength();
				float[] mat = new float[length];
				for( int i = 0; i < length; ++i )
				{
					mat[i] = (float)tmpMatrix.getObjectAt(i).getAsDouble();
					Log.d( "ImageFilterFunction", "Matrix[" + i + "] = " + mat[i] );
				}

				mImage = changeBitmapColor( mImage, mat );
				mImage = changeGamma( mImage, gamma );
				
				return null;
			}
		});
		
		mFunctions.put( "FilterTodd", new ImageFilterFunction("FilterTodd"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{  
				// Sepia toning, then the colour matrix from aArgs[4]. As in FilterSepia, aArgs[2]
				// feeds aGreen and aArgs[3] feeds aBlue.
				int depth = aArgs[0].getAsInt();
				float red = (float)aArgs[1].getAsDouble();
				float blue = (float)aArgs[2].getAsDouble();
				float green = (float)aArgs[3].getAsDouble();
				FREArray tmpMatrix = (FREArray)aArgs[4];
				
				int length = (int)tmpMatrix.getLength();
				float[] mat = new float[length];
				for( int i = 0; i < length; ++i )
				{
					mat[i] = (float)tmpMatrix.getObjectAt(i).getAsDouble();
					Log.d( "ImageFilterFunction", "Matrix[" + i + "] = " + mat[i] );
				}

				mImage = createSepiaToningEffect( mImage, depth, red, blue, green );
				mImage = changeBitmapColor( mImage, mat );
				return null;
			}
		});
		
		mFunctions.put( "FilterHoss", new ImageFilterFunction("FilterHoss"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				int type 		= aArgs[0].getAsInt();
				float percent 	= (float)aArgs[1].getAsDouble();
				float brightness = (float)aArgs[2].getAsDouble();

				mImage = Boost( mImage, type, percent );
				mImage = ChangeBrightness( mImage, brightness );
				return null;
			}
		});
		
		mFunctions.put( "FilterDylan", new ImageFilterFunction("FilterDylan"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// Two boosts in sequence. Boosting the same channel twice multiplies the percents:
				// for example, 1.2 then 1.1 gives about 1.32 before each cap at 255.
				int type1 		= aArgs[0].getAsInt();
				float percent1  = (float)aArgs[1].getAsDouble();
				int type2 		= aArgs[2].getAsInt();
				float percent2 	= (float)aArgs[3].getAsDouble();

				mImage = Boost( mImage, type1, percent1 );
				mImage = Boost( mImage, type2, percent2 );
				return null;
			}
		});
   
		mFunctions.put( "FilterTaylor", new ImageFilterFunction("FilterTaylor"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				int type 		= aArgs[0].getAsInt();
				float percent 	= (float)aArgs[1].getAsDouble();

				mImage = Boost( mImage, type, percent );
				return null;
			}
		});
		
		mFunctions.put( "FilterEarlyBird", new ImageFilterFunction("FilterEarlyBird"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				Log.d( "ImageFilterFunction", "ImageFilterContext::FilterEarlyBird" );
				// The only argument is the colour matrix, applied with no other step.
				FREArray tmpMatrix = (FREArray)aArgs[0];
				
				int length = (int)tmpMatrix.getLength();
				float[] mat = new float[length];
				for( int i = 0; i < length; ++i )
				{
					mat[i] = (float)tmpMatrix.getObjectAt(i).getAsDouble();
					Log.d( "ImageFilterFunction", "Matrix[" + i + "] = " + mat[i] );
				}
				
				mImage = changeBitmapColor( mImage, mat );
				
				return null;
			}
		});
		
		mFunctions.put( "SetVignette", new ImageFilterFunction("SetVignette"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// A larger scale gives a smaller vignette, since the radius is the bitmap width
				// divided by it.
				float scale = (float)aArgs[0].getAsDouble();
				
				mImage = SetVignette( mImage, scale );
				return null;
			}
		});
		
		mFunctions.put( "Render", new ImageFilterFunction("Render"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// Relies on the width and height stored by SetInput. It copies mImage out without
				// changing it, so it can be called repeatedly.
				int numPixels = mImageWidth * mImageHeight;
				int[] pixels = new int[numPixels];
				mImage.getPixels( pixels, 0, mImageWidth, 0, 0, mImageWidth, mImageHeight );

				// Four 0xFF bytes as the fill colour; the loop below overwrites every pixel
				// anyway.
				Byte[] tFillColor = new Byte[4];
		        Arrays.fill( tFillColor, new Byte((byte)0xFF) );
		        
		        // false requests a non-transparent AIR bitmap. acquire is needed before getBits
		        // exposes the writable buffer.
		        FREBitmapData tBitmapData = FREBitmapData.newBitmapData( mImageWidth, mImageHeight, false, tFillColor );
		        tBitmapData.acquire();
		        ByteBuffer tPixels = tBitmapData.getBits();

		        byte[] tPixel = new byte[4];

		        int tRawPixel;
				// Each packed ARGB int is split into bytes written as red, green, blue, alpha. The
				// buffer advances four bytes per put, row after row, with no gap between rows.
				for( int i = 0; i < numPixels; i++ )
		        {
					tRawPixel = pixels[i];
					tPixel[2] = (byte)((tRawPixel >> 0 ) & 0xFF); // b
					tPixel[1] = (byte)((tRawPixel >> 8 ) & 0xFF); // g
					tPixel[0] = (byte)((tRawPixel >> 16) & 0xFF); // r
					tPixel[3] = (byte)((tRawPixel >> 24) & 0xFF); // a

		            tPixels.put(tPixel);
		        }
		        // invalidateRect marks the whole area as changed so AIR picks up the new pixels.
		        // release unlocks the bitmap before it is returned.
		        tPixels.rewind();
		        tBitmapData.invalidateRect( 0, 0, mImageWidth, mImageHeight );
		        tBitmapData.release();

		        return tBitmapData;
			}
		});
   
		mFunctions.put( "Encode", new ImageFilterFunction("Encode"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				// The arguments are the source AIR bitmap, the destination ByteArray, and the
				// target width and height for the JPEG.
				FREBitmapData aBitmapData = (FREBitmapData)aArgs[0];
				FREByteArray aByteArray = (FREByteArray)aArgs[1];
				int aDstWidth = aArgs[2].getAsInt();
				int aDstHeight = aArgs[3].getAsInt();
		        
				aBitmapData.acquire();
				ByteBuffer in = aBitmapData.getBits();
				int srcWidth = aBitmapData.getWidth();
				int srcHeight = aBitmapData.getHeight();
				// One pass per four bytes, so the buffer's capacity is taken as a multiple of
				// four. The first and third bytes of each group swap places, for example B,G,R,A
				// becomes R,G,B,A, before the group goes into the direct buffer.
				int size = in.capacity();
				ByteBuffer corrected = ByteBuffer.allocateDirect( size );

				byte[] pixel = new byte[4];
				byte tmp;
				for ( int i = 0; i < size; i += 4 )
		        {
		            in.get(pixel);
		       
		            tmp = pixel[0];
		            pixel[0] = pixel[2];
		            pixel[2] = tmp;
		            corrected.put( pixel );
		        }
		        
				Bitmap image = Bitmap.createBitmap( srcWidth, srcHeight, Bitmap.Config.ARGB_8888 );
				// The puts left corrected positioned at its end. Without the rewind,
				// copyPixelsFromBuffer would find no bytes remaining.
				corrected.rewind();
				image.copyPixelsFromBuffer( corrected );
				// The pixels are copied, so the AIR bitmap is released before scaling and
				// compression.
				aBitmapData.release();
				
				// Scales only when the requested size differs, with bilinear filtering on. A
				// matching size skips the extra bitmap.
				if( srcWidth != aDstWidth || srcHeight != aDstHeight )
				{
					image = Bitmap.createScaledBitmap( image, aDstWidth, aDstHeight, true );
				}
				
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        // Compresses to JPEG at quality 100 into an in-memory stream.
		        image.compress( Bitmap.CompressFormat.JPEG, 100, out );
		        out.flush();
		        
		        // The ByteArray is resized to the JPEG length first, so the buffer that getBytes
		        // returns after acquire can take every byte in one put.
		        aByteArray.setProperty( "length", FREObject.newObject( out.size() ) );
		        aByteArray.acquire();
		        aByteArray.getBytes().put( out.toByteArray() );
		        aByteArray.release();
		        
		        return null;
			}
		});
		
		mFunctions.put( "GetInternalDirectory", new ImageFilterFunction("GetInternalDirectory"){
			@Override
			protected FREObject Call( FREContext aContext, FREObject[] aArgs ) throws Exception
			{
				FREObject returnValue = null;
				
				// The app-specific Pictures directory is looked up, and created if needed, only
				// when external storage is mounted. Otherwise the function returns null.
				String state = Environment.getExternalStorageState();

				if( Environment.MEDIA_MOUNTED.equals( state ) )
				{
		            File tInternalDirectory = aContext.getActivity().getExternalFilesDir( Environment.DIRECTORY_PICTURES );
		            tInternalDirectory.mkdirs();
		            
		            returnValue = FREObject.newObject( tInternalDirectory.getAbsolutePath() );
		         }

		         return returnValue;
			}
		});
	}
	
	@Override
	public void dispose() 
	{
		// Only logs. mImage is not recycled here and stays referenced for as long as this context
		// is.
		Log.d( TAG, "ImageFilterContext::dispose()" );
	}
    
	@Override
    public Map<String, FREFunction> getFunctions() 
    {
    	Log.d( TAG, "ImageFilterContext::getFunctions()" );
    	
    	return mFunctions;
    }
   
	/**
	 * Darkens the edges of aBitmap in place with a radial gradient and returns the same object, so
	 * the bitmap must be mutable. The centre is the integer half of the width and height, and the
	 * radius is width / Scale. For example, width 1000 and Scale 2 give radius 500: clear out to
	 * 350 pixels from the centre, then ramping to black at alpha 0x7f (about half) at 500 and
	 * beyond, as CLAMP extends the last stop.
	 */
	public Bitmap SetVignette(Bitmap aBitmap, float Scale) 
	{
		int bitmapWidth = aBitmap.getWidth();
		int bitmapHeight = aBitmap.getHeight();
		final float vignetteScale = bitmapWidth / Scale;
    		
		int[] colors = new int[] { 0x00000000, 0x00000000, 0x7f000000 };    		 // set the color gradiant stops
    		  
		float[] stops = new float[] { 0.0f, 0.7f, 1.0f };    		                   // set the stops positions
   	 		  
		RadialGradient vignette = new RadialGradient( (bitmapWidth / 2), (bitmapHeight / 2), vignetteScale, colors, stops, Shader.TileMode.CLAMP);
		Canvas canvas = new Canvas(aBitmap);    		                           // Create a Canvas to put the Vignette over the Bitmap
		// Draws black at alpha 1 with the default source-over mode, which darkens each pixel only
		// very slightly.
		canvas.drawARGB(0x01, 0, 0, 0);                                    // rid the canvas from any previous Bitmaps that might bleed through
   	 		
		Paint paint = new Paint();                                         // prepare the paint tool
		paint.setAntiAlias(true);                                          // set it to Anti-alias to smooth the edges
		paint.setColor(Color.BLACK);  										    
		paint.setShader(vignette);                                         // apply the vignette as a shader to the paint tool
    		  
		Rect r = new Rect(0, 0, bitmapWidth, bitmapHeight);
   	 		
		RectF rf = new RectF(r);                                           // Draw the vignette on the canvas
		canvas.drawRect(rf, paint);
   	 		 
		// SRC_IN keeps the drawn source only where the destination already has alpha, scaled by
		// that alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); // set up the Xfermode to apply the bitmap on top of the vignette
		canvas.drawBitmap(aBitmap, r, r, paint);                             // Draw the Bitmap
    		  
		return aBitmap;
	}
   
	/**
	 * The 3×3 kernel's weights sum to 16, the same value set as Factor, with Offset 0.
	 */
	public Bitmap ApplyGaussianBlur(Bitmap aBitmap) 
	{
		double[][] GaussianBlurConfig = new double[][]{  
			{ 1, 2, 1 },    
			{ 2, 4, 2 },    
			{ 1, 2, 1 }   
		};
    	   			   
		ConvolutionMatrix convMatrix = new ConvolutionMatrix(3);
		convMatrix.applyConfig(GaussianBlurConfig);
		convMatrix.Factor = 16;    		  
		convMatrix.Offset = 0;   
   	   			   
		return ConvolutionMatrix.computeConvolution3x3(aBitmap, convMatrix);
	}
   
	/**
	 * The kernel has weight at the centre, −2 on the four edge neighbours and 0 at the corners.
	 * The weights sum to weight − 8, which is the Factor set: for example, weight 11 gives Factor
	 * 3. Offset is not set here.
	 */
	public static Bitmap Sharpen(Bitmap aBitmap, double weight) 
	{	 		
		double[][] SharpConfig = new double[][] {
			{ 0 , -2    , 0  },
			{ -2, weight, -2 },
			{ 0 , -2    , 0  }
		};
    	   			   
		ConvolutionMatrix convMatrix = new ConvolutionMatrix(3);
		convMatrix.applyConfig(SharpConfig);
		convMatrix.Factor = weight - 8;    		  
    		                               		  
    	return ConvolutionMatrix.computeConvolution3x3(aBitmap, convMatrix);
	}
	
	/**
	 * All nine weights start at 1 and the centre becomes value, so the weights sum to value + 8,
	 * matching Factor. For example, value 1 gives nine equal weights and Factor 9. Offset is set
	 * to 1.
	 */
	public static Bitmap smooth(Bitmap aBitmap, double value) 
	{
		ConvolutionMatrix convMatrix = new ConvolutionMatrix(3);
		convMatrix.setAll(1);
		convMatrix.Matrix[1][1] = value;
		convMatrix.Factor = value + 8;
		convMatrix.Offset = 1;
		
		return ConvolutionMatrix.computeConvolution3x3(aBitmap, convMatrix);
	}
   
	/**
	 * Replaces each pixel's hue with the given one, keeping saturation, value and alpha, and edits
	 * aBitmap in place. Pixels with zero saturation (greys, black, white) stay grey, since hue has
	 * no effect there.
	 */
	public Bitmap SetHue(Bitmap aBitmap, float hue) 
	{
		int width       = aBitmap.getWidth(); 
		int height      = aBitmap.getHeight(); 
		int pixelNumber = width * height; 
		int alpha;    		  
		float[] hvs     = new float[3];
		int[] pixels    = new int[pixelNumber]; 
				   	   		   
		aBitmap.getPixels( pixels, 0, width, 0, 0, width, height );  // read out the bitmap pixels for further work
				   		   
		for(int i = 0; i < pixelNumber; i++) 
		{	  
			Color.colorToHSV( pixels[i], hvs );
    		  
			hvs[0] = hue;
    		      		  
			alpha = Color.alpha( pixels[i] );
			pixels[i] = Color.HSVToColor(alpha, hvs);
		}
    	 		   
		aBitmap.setPixels( pixels, 0, width, 0, 0, width, height ); // input back the colored pixels to the bitmap
		
		return aBitmap;
	}
   
	/**
	 * Returns a new ARGB_8888 bitmap of the same size, drawn through aMatrix; aBitmap itself is
	 * not drawn on. ColorMatrix.set reads the array as 20 values in four rows of five, giving the
	 * red, green, blue and alpha outputs. Each row weights R, G, B, A and adds an offset in 0..255
	 * units.
	 */
	public Bitmap changeBitmapColor(Bitmap aBitmap, float[] aMatrix)
	{
		 int width = aBitmap.getWidth(); 
	     int height = aBitmap.getHeight();
	     
	     Bitmap bmpFinalBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
	     
	     Canvas c = new Canvas(bmpFinalBitmap);
	     Paint paint = new Paint();
	     
	     ColorMatrix cm = new ColorMatrix();
	     cm.set( aMatrix );
	      
	     ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	     paint.setColorFilter(f);
	     
	     c.drawBitmap( aBitmap, 0, 0, paint );
	     
	     return bmpFinalBitmap;
	}
   
	/**
	 * Builds a 256-entry lookup table once, then maps each colour channel through it in place,
	 * keeping alpha. Entry i is round(255 × (i/255)^(1/gamma)); numPixels holds 255 here, the top
	 * channel value. For example, gamma 2 and i = 64: 64/255 ≈ 0.251, square root ≈ 0.501, × 255 ≈
	 * 127.8, rounded to 128. Gamma above 1 lightens midtones, and gamma 1 leaves values unchanged.
	 */
	public Bitmap changeGamma(Bitmap aBitmap, float aPower)
	{
		double dGamma               = aPower; 
		double dInt;
		
		int numPixels 				= 255; 
    		  
		int width       	= aBitmap.getWidth(); 
		int height      	= aBitmap.getHeight(); 
		int pixelNumber;
		int alpha;
		int red; 
		int green; 
		int blue; 
    	   	   		   
		int[] gMap      = new int[256]; 
		   		  
		pixelNumber     = width * height; 
		int[] pixels    = new int[pixelNumber]; 
   	   		   		   
		aBitmap.getPixels( pixels, 0, width, 0, 0, width, height );  // read out the bitmap pixels for further work
   		  
   		   		{  
   		   		    for(int i = 0; i <= 255; ++i)   
   		   		  
   		   		       {  
   		   		            dInt        = (double)i/numPixels;      // Steps in which the input values are transformed to increasing corresponding output values. 
   		   		            dInt        = Math.pow( dInt, (1/dGamma)); 
   		   		            // The pow result is never negative, so only the upper bound needs the
   		   		            // min.
   		   		            gMap[i]     = Math.min( 255, (int)((dInt*numPixels)+0.5) ); 
   		   		        } 
   		   		} 
   		  
   		   		   		   for(int i = 0; i < pixelNumber; i++) 
   		   		   		   { 
   		   		   		     	alpha = Color.alpha( pixels[i] ); 
   		   		   		      	red = Color.red( pixels[i] ); 
   		   		   		      	green = Color.green( pixels[i] ); 
   		   		   		      	blue =  Color.blue( pixels[i] ); 
   		   		   		   		 
   		   		   		      	red = gMap[ red ]; 
   		   		   		      	green = gMap[ green ]; 
   		   		   		      	blue = gMap[ blue ];
   		   		   		      	              
   		   		   		      	pixels[i] = Color.argb( alpha, red, green, blue );// paste the new color  
   		   		   		   } 
   		   		  
   		   		   		   aBitmap.setPixels( pixels, 0, width, 0, 0, width, height );  // Put the new pixel colors back into the Bitmap
   		   		  
   		   		   		   return aBitmap; 
	}
   
	/**
	 * Adds 255 × aBrightness to every channel and clamps to 0..255, keeping alpha, in place. The
	 * compound += truncates toward zero: with aBrightness 0.1, red 200 becomes 225 (225.5
	 * truncated), and with −0.1 it becomes 174.
	 */
	public Bitmap ChangeBrightness( Bitmap aBitmap, float aBrightness ) 
	{
		int width       	= aBitmap.getWidth(); 
		int height      	= aBitmap.getHeight(); 
		int pixelNumber 	= width * height; 
		int alpha;
		int red; 
		int green; 
		int blue; 
   	   
		float value; 
    	   		   
		int[] pixels    = new int[pixelNumber]; 
    		  
		aBitmap.getPixels( pixels, 0, width, 0, 0, width, height );   // read out the bitmap pixels for further work
    		   
		for(int i = 0; i < pixelNumber; i++) 
		{	 		   
			alpha = Color.alpha( pixels[i] ); 
			red = Color.red( pixels[i] ); 
			green = Color.green( pixels[i] ); 
			blue =  Color.blue( pixels[i] ); 
    		    		   
			//The brightness modifier. 
			value = 255.0f * aBrightness; 
    		    		   
			red += value; 
			red = red > 255? 255 : red < 0 ? 0 : red; 
    		    		   
			green += value; 
			green = green > 255? 255 : green < 0 ? 0 : green; 
    		    		   
			blue += value; 
			blue = blue > 255? 255 : blue < 0? 0 : blue; 
    		    		                               		  
			pixels[i] = Color.argb( alpha, red, green, blue );    // paste the new color  
		} 
    		  
		aBitmap.setPixels( pixels, 0, width, 0, 0, width, height ); // input back the colored pixels to the bitmap
			
		return aBitmap;  
	}
   	
	/**
	 * Turns each pixel into a weighted grey (0.3, 0.59, 0.11), then adds aDepth times a
	 * per-channel factor and caps at 255, in place with alpha kept. For example, grey 100, depth
	 * 20 and factors 1.0, 0.5, 0 give red 120, green 110, blue 100. Only the upper bound is
	 * clamped, so depth and factors must not be negative for results to stay in range.
	 */
	public Bitmap createSepiaToningEffect(Bitmap aBitmap, int aDepth, float aRed, float aGreen, float aBlue) 
	{
		int width       	= aBitmap.getWidth();
		int height      	= aBitmap.getHeight();
		int pixelNumber 	= width * height;
		int alpha;
		int red; 
		int green; 
		int blue; 
	     
		int[] pixels    = new int[pixelNumber]; 
	     		  
		aBitmap.getPixels( pixels, 0, width, 0, 0, width, height );    // read out the bitmap pixels for further work
	     		   
		for( int i = 0; i < pixelNumber; i++ ) 
		{	 		   
			alpha = Color.alpha( pixels[i] ); 
			red = Color.red( pixels[i] ); 
			green = Color.green( pixels[i] ); 
			blue =  Color.blue( pixels[i] );
	    		    		   
			red = green = blue = (int) ( 0.3 * red + 0.59 * green + 0.11 * blue );
	    		    		   
			red += aDepth * aRed; 
			red = red > 255 ? 255 : red;
	    		    		   
			green += aDepth * aGreen; 
			green = green > 255 ? 255 : green;
	    		    		   
			blue += aDepth * aBlue; 
			blue = blue > 255 ? 255 : blue; 
	    		    		                       		        		  
			pixels[i] = Color.argb( alpha, red, green, blue );    // paste the new color  
		}

		aBitmap.setPixels(pixels, 0, width, 0, 0, width, height ); // input back the colored pixels to the bitmap
		
		return aBitmap;  
	}  
   
	/**
	 * Builds a contrast matrix and passes it to changeBitmapColor, so a new bitmap is returned.
	 * The scale is c = aValue + 1 with offset 127.5 × (1 − c), which keeps mid-grey fixed. For
	 * example, aValue 0.5 gives c 1.5 and offset −63.75, so 200 maps to 236.25 while 127.5 stays
	 * 127.5.
	 */
	public Bitmap ChangeContrast( Bitmap aBitmap, float aValue ) 
	{
		float contrast = aValue + 1;  
		float translate = (-.5f * contrast + .5f) * 255.f;  
     	    
		float[] mat = new float[]  
		{  
			contrast, 0       , 0       , 0, translate,  
			0       , contrast, 0       , 0, translate,  
			0       , 0       , contrast, 0, translate,  
			0       , 0       , 0       , 1, 0  
		}; 
    	   
		return changeBitmapColor( aBitmap, mat );
	}  
    
	/**
	 * Multiplies HSV saturation by aSaturation and clamps the product to 0..2 before converting
	 * back, keeping hue, value and alpha, in place. aSaturation 1 keeps the colours, and 0 turns
	 * every pixel grey.
	 */
	public static Bitmap ChangeSaturation( Bitmap aBitmap, float aSaturation ) 
	{
		int width       	= aBitmap.getWidth(); 
		int height      	= aBitmap.getHeight(); 
		int pixelNumber 	= width * height; 
		int alpha;
		int[] pixels    	= new int[pixelNumber]; 
    	 		  
		float[] HSV = new float[3]; 
    	 				     
		aBitmap.getPixels( pixels, 0, width, 0, 0, width, height );    // read out the bitmap pixels for further work
    	 		   
		for( int i = 0; i < pixelNumber; i++ ) 
		{ 
			Color.colorToHSV( pixels[i], HSV );	               // Color to HSV (hue, saturation, value)
    		          		  
			HSV[1] = HSV[1] * aSaturation;                     // increase or reduce the saturation

			HSV[1] = (float) Math.max( 0.0, Math.min(HSV[1], 2.0) );
			        		  
			alpha = Color.alpha( pixels[i] );
    		    		  
			pixels[i] = Color.HSVToColor( alpha, HSV );  
		} 

		aBitmap.setPixels(pixels, 0, width, 0, 0, width, height); // write back the new color pixels to the bitmap
		
		return aBitmap; 
	}  
    
	/**
	 * Multiplies the selected channel by percent, truncates and caps at 255, in place with alpha
	 * kept. Type 0 scales all three channels, 1 red, 2 green, 3 blue; any other type writes each
	 * pixel back unchanged. For example, percent 1.2 turns red 220 into 264, capped to 255, and
	 * red 100 into 120.
	 */
	public static Bitmap Boost( Bitmap aBitmap, int type, float percent ) 
	{
		int width       	= aBitmap.getWidth(); 
		int height      	= aBitmap.getHeight(); 
		int pixelNumber 	= width * height; 
		int alpha;
		int red; 
		int green; 
		int blue; 
    	   	   		   
		int[] pixels    = new int[pixelNumber]; 
    		   		   
		aBitmap.getPixels( pixels, 0, width, 0, 0, width, height );  //read out the bitmap pixels for further work
    		   
		for( int i = 0; i < pixelNumber; i++ ) 
		{ 
			alpha = Color.alpha( pixels[i] ); 
			red = Color.red( pixels[i] ); 
			green = Color.green( pixels[i] ); 
			blue =  Color.blue( pixels[i] ); 
    		    		   
			if( type == 1 || type == 0 )               //define the color
			{																		 
				red = (int)( red * percent );          //increase the percentage
				red = red > 255 ? 255 : red;          //Comparison and color assignment
			}
    		    		   
			if( type == 2 || type == 0 )              //See the above code
			{ 			
				green = (int)(green * percent); 
				green = green > 255 ? 255 : green; 
			} 
    		    		   
			if( type == 3 || type == 0 )              //See the above code
			{ 
				blue = (int) ( blue * percent ); 
				blue = blue > 255 ? 255 : blue; 
			}  
     		                                                   
			pixels[i] = Color.argb(alpha, red, green, blue);  // paste the new color  
		} 

		aBitmap.setPixels( pixels, 0, width, 0, 0, width, height );// input back the colored pixels to the bitmap
		
		return aBitmap; 
	}  
    		   	   	   		  
	/**
	 * Rotates each pixel's colour around the grey axis by degree degrees, in integer fixed point,
	 * and writes it back fully opaque in place, discarding the source alpha. S and C are the sine
	 * and cosine scaled by 256, which the later /256 undoes: 90 degrees gives S 255 and C 0. Grey
	 * pixels have zero colour difference and keep their luma.
	 */
	public static Bitmap Tint( Bitmap aBitmap, int degree ) 
	{
		 double PI 					= 3.14159;    // PI
		 double HALF_CIRCLE_DEGREE 	= 180;        // half of the circle
		 double RANGE 				= 256;        // range	  
		
		 int width = aBitmap.getWidth(); 
		 int height = aBitmap.getHeight(); 
		 int pixelNumber = width * height; 
		 int red; 
		 int green; 
		 int blue; 
	   	   
		 int[] pixels    = new int[pixelNumber]; 
	    		   
		 aBitmap.getPixels( pixels, 0, width, 0, 0, width, height ); // read out the bitmap pixels for further work
	    		                          
		 double angle    = degree * PI / HALF_CIRCLE_DEGREE; // degrees to radians
	    		 
		 int S           = (int)(Math.sin(angle) * RANGE); 
		 int C           = (int)(Math.cos(angle) * RANGE); 
	    		 
		 // colour difference components and luma
		 int RY; 
		 int GY; 
		 int BY; 
		 int Y; 
	    		 
		 // rotated colour difference components
		 int RYY; 
		 int GYY; 
		 int BYY; 
	    		 
		 int newR; 
		 int newG; 
		 int newB; 
	    		   
		 for( int i = 0; i < pixelNumber; i++ ) 
		 { 
			red = (pixels[i] >> 16) & 0xFF; 
			green = (pixels[i] >> 8) & 0xFF; 
			blue = pixels[i] & 0xFF; 
	    		         
			// The differences R−Y, G−Y and B−Y and the luma Y use integer weights over 100, so
			// each division truncates toward zero.
			RY          = ((70*red)-(59*green)-(11*blue))/100;  
			GY          = ((-30*red)+(41*green)-(11*blue))/100;  
			BY          = ((-30*red)-(59*green)+(89*blue))/100;
			Y           = ((30*red)+(59*green)+(11*blue))/100;
	    		  
			// rotate the colour in the chroma plane by the given angle
			RYY         = ((S*BY)+(C*RY))/256; 
			BYY         = ((C*BY)-(S*RY))/256; 
			// R−Y and B−Y have just been rotated as a 2D vector by the angle. G−Y is rebuilt from
			// the rotated pair with −0.51 and −0.19 weights, and each channel below is Y plus its
			// difference, clamped to 0..255.
			GYY         = ((-51*RYY)-(19*BYY))/100; 
	    		               
			//The new color 
			newR = Y + RYY; 
			newR = newR < 0 ? 0 : newR > 255 ? 255 : newR; 
	    		                               		                         		
			newG = Y + GYY; 
			newG = newG < 0 ? 0 : newG > 255 ? 255 : newG; 
	    		                              		                         		
			newB = Y + BYY; 
			newB = newB < 0 ? 0 : newB > 255 ? 255 : newB; 
	    		                               		                         		
			pixels[i] = 0xFF000000 | (newR << 16) | (newG << 8) | newB; // opaque result
		} 
	    		   
		aBitmap.setPixels( pixels, 0, width, 0, 0, width, height );  //input back the colored pixels to the bitmap
		
		return aBitmap; 
	}  
    
	/**
	 * Replaces each pixel with the grey 0.299 R + 0.587 G + 0.114 B, truncated, keeping alpha, in
	 * place. The weights sum to 1, so the grey never exceeds 255 and no clamp is needed; pure red
	 * 255 gives 76.
	 */
	public static Bitmap Greyscale( Bitmap aBitmap ) 
	{
		int width       	= aBitmap.getWidth(); 
		int height      	= aBitmap.getHeight(); 
		int pixelNumber 	= width * height; 
		int alpha;
		int[] pixels    = new int[pixelNumber]; 
    		                       		   
		int gray; 
    	 		  
		alpha = 0; 
    		   
		aBitmap.getPixels( pixels, 0, width, 0, 0, width, height );    // read out the bitmap pixels for further work
    		   
		for( int i = 0; i < pixelNumber; i++ ) 
		{ 
			alpha = Color.alpha( pixels[i] ); 
			int red = Color.red( pixels[i] ); 
			int green = Color.green( pixels[i] ); 
			int blue =  Color.blue( pixels[i] ); 
    		    		  
			gray = (int) ( green * 0.587 + 0.299 * red + 0.114 * blue );
			red = green = blue = gray;
    		              		                             		                            
			pixels[i] = Color.argb( alpha, red, green, blue ); // paste the new color  
		} 

		aBitmap.setPixels( pixels, 0, width, 0, 0, width, height );   // write back the new color pixels to the bitmap
		
		return aBitmap; 
	}  
   
	/**
	 * Scales red, green and blue by their own factors and truncates, keeping alpha, in place. No
	 * clamp is applied, so factors from 0 to 1 keep each channel within 0..255. For example,
	 * factors 1, 0.8, 0.5 turn 200, 200, 200 into 200, 160, 100.
	 */
	public Bitmap ColorFilter( Bitmap aBitmap, float red, float green, float blue ) 
	{
		int width       	= aBitmap.getWidth(); 
		int height      	= aBitmap.getHeight(); 
		int pixelNumber 	= width * height; 
		int alpha;
    	   	   		   
		int[] pixels    = new int[pixelNumber]; 
    		  
		int nRed;
		int nGreen;
		int nBlue;
    		                      		   	    		   
		aBitmap.getPixels( pixels, 0, width, 0, 0, width, height );  // read out the bitmap pixels for further work
    		   
		for(int i = 0; i < pixelNumber; i++) 
		{ 
			alpha = Color.alpha( pixels[i] ); 
			nRed = (int)( red * Color.red( pixels[i] ) ); 
			nGreen = (int)( green * Color.green( pixels[i] ) ); 
			nBlue =  (int)( blue * Color.blue( pixels[i] ) ); 
    		                      		   	    		   
			pixels[i] = Color.argb(alpha, nRed, nGreen, nBlue);  // paste the new color  
		} 

		aBitmap.setPixels( pixels, 0, width, 0, 0, width, height);// input back the colored pixels to the bitmap
		
		return aBitmap; 
	} 	
}
