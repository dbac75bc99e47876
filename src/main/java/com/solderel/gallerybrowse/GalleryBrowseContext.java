/*
 * Exposes the extension's native functions to ActionScript and holds the bitmap that passes
 * between the picker activity and the caller. The constructor registers each function in
 * mFunctions under the name ActionScript calls, and getFunctions hands that map to the runtime.
 * Browse and Camera only launch GalleryBrowseActivity and return at once. The activity later fills
 * mSelectedImage and sends a status event, after which GetImage turns that bitmap into an AIR
 * BitmapData and clears it. Encode goes the other way, turning an AIR BitmapData into JPEG bytes,
 * and GetInternalDirectory reports the app's pictures folder.
 */
package com.solderel.gallerybrowse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GalleryBrowseContext extends FREContext
{
    // Reference to the class, used for logging.
    static public final String TAG = "GalleryBrowseContext";

    // Selected Bitmap data (reference to the data which is selected by the Browse or
    // Camera method)
    public Bitmap mSelectedImage = null;

    // FREFunction instances callable from the Actionscript side
    private HashMap<String, FREFunction> mFunctions = new HashMap<String, FREFunction>();

    public GalleryBrowseContext()
    {
        super();

        // Constructs and adds the list of FREFunction instances which are callable
        // from the actionscript side.
        mFunctions.put("Browse", new GalleryBrowseFunction("Browse")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                // Returns null at once. The outcome arrives later as an ImageSelected or
                // SelectionCancelled status event.
                Activity tActivity = aContext.getActivity();
                Intent tIntent = new Intent(tActivity, GalleryBrowseActivity.class);
                tIntent.putExtra("camera", false);
                tActivity.startActivity(tIntent);

                return null;
            }
        });

        mFunctions.put("Camera", new GalleryBrowseFunction("Camera")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                Activity tActivity = aContext.getActivity();
                Intent tIntent = new Intent(tActivity, GalleryBrowseActivity.class);
                tIntent.putExtra("camera", true);
                tActivity.startActivity(tIntent);

                return null;
            }
        });

        mFunctions.put("GetImage", new GalleryBrowseFunction("GetImage")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                Log.d(GalleryBrowseFunction.TAG, "GalleryBrowseContext::GetImage()");

                // Needs an image from an earlier ImageSelected event. If mSelectedImage is null
                // this throws, and GalleryBrowseFunction.call catches it and returns null instead.
                int tWidth = mSelectedImage.getWidth();
                int tHeight = mSelectedImage.getHeight();

                // Scales the image to fit within 1024x1024 and keeps its aspect ratio. For
                // 2000x1500 the x factor 0.512 is smaller than 0.683, which gives 1024x768.
                if (tWidth > 1024 || tHeight > 1024)
                {
                    float tXScale = 1024 / (float) tWidth;
                    float tYScale = 1024 / (float) tHeight;
                    float tScale = Math.min(tXScale, tYScale);

                    tWidth = (int) (tWidth * tScale);
                    tHeight = (int) (tHeight * tScale);

                    mSelectedImage = Bitmap.createScaledBitmap(mSelectedImage, tWidth, tHeight, true);

                    System.gc();
                }

                if (mSelectedImage.getConfig() != Bitmap.Config.ARGB_8888)
                {
                    mSelectedImage = mSelectedImage.copy(Bitmap.Config.ARGB_8888, false);

                    System.gc();
                }

                Byte[] tFillColor = new Byte[4];
                Arrays.fill(tFillColor, new Byte((byte)0xFF));

                // Creates an opaque AIR bitmap of the final size, filled with four 0xFF bytes per
                // pixel. The loop below overwrites every pixel.
                FREBitmapData tBitmapData = FREBitmapData.newBitmapData(tWidth, tHeight, false, tFillColor);

                tBitmapData.acquire();

                // The bits may be used only between acquire and release. Rewinding makes the
                // writes start at the first pixel.
                ByteBuffer tPixels = tBitmapData.getBits();
                ((Buffer) tPixels).rewind();

                byte[] tPixel = new byte[4];
                // Fills the buffer row by row from top to bottom. Each put advances the buffer
                // position by four bytes.
                for (int h = 0; h < tHeight; ++h)
                {
                    for (int w = 0; w < tWidth; ++w)
                    {
                        int tRawPixel = mSelectedImage.getPixel(w, h);

                        // Splits the packed ARGB color int into bytes in blue, green, red, alpha
                        // order.
                        tPixel[0] = (byte)((tRawPixel >> 0) & 0xFF);
                        tPixel[1] = (byte)((tRawPixel >> 8) & 0xFF);
                        tPixel[2] = (byte)((tRawPixel >> 16) & 0xFF);
                        tPixel[3] = (byte)((tRawPixel >> 24) & 0xFF);

                        tPixels.put(tPixel);
                    }
                }

                // Marks the whole image as changed so that AIR picks up the new pixels.
                tBitmapData.invalidateRect(0, 0, tWidth, tHeight);

                tBitmapData.release();

                // All image data will be discarded.
                mSelectedImage = null;
                System.gc();

                return tBitmapData;
            }
        });

        mFunctions.put("Encode", new GalleryBrowseFunction("Encode")
        {
            @Override
            protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
            {
                Log.d(GalleryBrowseFunction.TAG, "GalleryBrowseContext::Encode()");

                // The arguments are the source bitmap, a ByteArray that receives the JPEG, then
                // the target width and height.
                FREBitmapData aBitmapData = (FREBitmapData)aArgs[0];
                FREByteArray aByteArray = (FREByteArray)aArgs[1];

                int aWidth = aArgs[2].getAsInt();
                int aHeight = aArgs[3].getAsInt();

                aBitmapData.acquire();

                // AS3 bitmapData pixels
                ByteBuffer in = aBitmapData.getBits();
                int tInputWidth = aBitmapData.getWidth();
                int tInputHeight = aBitmapData.getHeight();
                int tInputRawSize = in.capacity();

                ByteBuffer out = ByteBuffer.allocateDirect(tInputRawSize);

                // Swap the first and third byte of each pixel so the channel order
                // matches the Android bitmap.
                byte[] tPixel = new byte[4];
                byte tTmp;

                for (int p = 0; p < tInputRawSize; p+=4)
                {
                    in.get(tPixel);

                    tTmp = tPixel[0];
                    tPixel[0] = tPixel[2];
                    tPixel[2] = tTmp;

                    out.put(tPixel);
                }

                Bitmap img = Bitmap.createBitmap(tInputWidth, tInputHeight, Bitmap.Config.ARGB_8888);
                ((Buffer) out).rewind();
                img.copyPixelsFromBuffer(out);
                // The pixels are copied, so the AIR bitmap is released before scaling and
                // compression.
                aBitmapData.release();

                // Bitmap resize
                if (tInputWidth != aWidth || tInputHeight != aHeight)
                {
                    // Scales to exactly the requested size without keeping the aspect ratio, so
                    // 800x600 asked for as 400x400 comes out as 400x400.
                    img = Bitmap.createScaledBitmap(img, aWidth, aHeight, true);
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                img.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();

                // The length is set before acquire so that the buffer returned by getBytes is
                // large enough for every encoded byte.
                aByteArray.setProperty("length", FREObject.newObject(baos.size()));

                aByteArray.acquire();
                aByteArray.getBytes().put(baos.toByteArray());
                aByteArray.release();

                return null;
            }
        });

		mFunctions.put("GetInternalDirectory", new GalleryBrowseFunction("GetInternalDirectory")
		{
			@Override
			protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
			{
				FREObject retVal = null;
				// Returns null when external storage is not mounted. Otherwise it returns the
				// pictures folder in app-specific external storage, created if missing.
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state))
				{
					File tInternalDirectory = aContext.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					tInternalDirectory.mkdirs();

					retVal = FREObject.newObject(tInternalDirectory.getAbsolutePath());
				}

				return retVal;
			}
		});
    }

    @Override
    public void dispose()
    {
        Log.d(TAG, "GalleryBrowseContext::dispose()");
    }

    @Override
    public Map<String, FREFunction> getFunctions()
    {
        Log.d(TAG, "GalleryBrowseContext::getFunctions()");

        return mFunctions;
    }
}
