/*
 * Tests the gallery extension's flow: a function asks the host to start GalleryBrowseActivity,
 * which launches a picker or the camera. The result comes back as an event recorded on the host,
 * plus an image fetched with GetImage. Robolectric plays both the host and the other apps, by
 * starting the requested activity and feeding it results. Camera captures are read from a fixed
 * file in the activity's external cache, turned by EXIF orientation and scaled down. Encoding and
 * the pictures directory are checked on their own.
 */
package com.solderel.gallerybrowse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import example.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryBrowseExtensionTest
{
	private final Host mHost = new Host(new GalleryBrowseExtension(), "");

	/** Plays the host's part: starts the activity that the function asked for. */
	private GalleryBrowseActivity startBrowseActivity(String aFunction)
	{
		mHost.call(aFunction);
		Intent tIntent = shadowOf(mHost.mActivity).getNextStartedActivity();
		// Fails early if the function started something other than the browse activity.
		assertEquals(GalleryBrowseActivity.class.getName(), tIntent.getComponent().getClassName());
		return Robolectric.buildActivity(GalleryBrowseActivity.class, tIntent).setup().get();
	}

	private static void writeJpeg(File aFile, int aWidth, int aHeight) throws Exception
	{
		// A solid red picture saved at quality 90, so every pixel stays close to red after
		// compression.
		Bitmap tBitmap = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
		tBitmap.eraseColor(Color.RED);
		try (FileOutputStream tOut = new FileOutputStream(aFile))
		{
			tBitmap.compress(Bitmap.CompressFormat.JPEG, 90, tOut);
		}
	}

	@Test
	public void browsedImageIsSelected() throws Exception
	{
		GalleryBrowseActivity tActivity = startBrowseActivity("Browse");
		Intent tPicker = shadowOf(tActivity).getNextStartedActivityForResult().intent;
		// The gallery pick goes through a chooser rather than straight to one picker app.
		assertEquals(Intent.ACTION_CHOOSER, tPicker.getAction());

		shadowOf(tActivity).receiveResult(tPicker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Exactly one event is recorded for the pick, and the activity finishes itself after it.
		assertEquals("[ImageSelected/status]", mHost.mEvents.toString());
		assertTrue(tActivity.isFinishing());
		// Robolectric's media store decodes every picked image as a blank 100x100 bitmap.
		assertEquals(100, ((FREBitmapData)mHost.call("GetImage")).getWidth());
	}

	@Test
	public void cameraCaptureIsTurnedByItsExifOrientationAndScaledToFit() throws Exception
	{
		GalleryBrowseActivity tActivity = startBrowseActivity("Camera");
		Intent tCapture = shadowOf(tActivity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, tCapture.getAction());

		// The activity reads the capture from this fixed file, so the test writes it before
		// delivering the result.
		File tFile = new File(tActivity.getExternalCacheDir(), "capture.jpg");
		writeJpeg(tFile, 1200, 2400);
		ExifInterface tExif = new ExifInterface(tFile.getPath());
		// Marks the 1200x2400 picture as needing a quarter turn.
		tExif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		tExif.saveAttributes();
		// A null result intent, as given by a camera that writes to the output file.
		shadowOf(tActivity).receiveResult(tCapture, Activity.RESULT_OK, null);
		assertEquals("[ImageSelected/status]", mHost.mEvents.toString());

		FREBitmapData tImage = (FREBitmapData)mHost.call("GetImage");
		tImage.acquire();
		// Turned, the picture is 2400x1200; scaled so its longer side is 1024, it becomes
		// 1024x512.
		assertEquals(1024, tImage.getWidth());
		assertEquals(512, tImage.getHeight());
		// JPEG is lossy, so the checks use wide bounds instead of exact 0 and 255.
		ByteBuffer tBits = tImage.getBits();
		// B, G, R, A of a red pixel
		assertTrue((tBits.get(0) & 0xFF) < 30 && (tBits.get(2) & 0xFF) > 220 && tBits.get(3) == (byte)0xFF);
	}

	@Test
	public void cameraResultWithAnEmptyIntentReadsTheCaptureFile() throws Exception
	{
		GalleryBrowseActivity tActivity = startBrowseActivity("Camera");
		Intent tCapture = shadowOf(tActivity).getNextStartedActivityForResult().intent;
		writeJpeg(new File(tActivity.getExternalCacheDir(), "capture.jpg"), 40, 30);
		// An Intent with no data also falls back to the capture file.
		shadowOf(tActivity).receiveResult(tCapture, Activity.RESULT_OK, new Intent());
		assertEquals("[ImageSelected/status]", mHost.mEvents.toString());
		// A 40-pixel-wide capture comes back at its own width, so small pictures are not scaled
		// up.
		assertEquals(40, ((FREBitmapData)mHost.call("GetImage")).getWidth());
	}

	@Test
	public void cameraWithNoCameraAppShowsTheDenialThenCancels()
	{
		// Makes starting an activity fail when nothing resolves the intent, as on a device with no
		// camera app.
		shadowOf(mHost.mActivity.getApplication()).checkActivities(true);
		GalleryBrowseActivity tActivity = startBrowseActivity("Camera");
		AlertDialog tDialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Camera access has been denied.", shadowOf(tDialog).getMessage().toString());
		// No event is sent while the dialog is open; the cancel comes only after it is dismissed.
		assertTrue(mHost.mEvents.isEmpty());
		tDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click queued on the main thread before checking the event.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[SelectionCancelled/status]", mHost.mEvents.toString());
		assertTrue(tActivity.isFinishing());
	}

	@Test
	public void cancelledPickIsReported()
	{
		GalleryBrowseActivity tActivity = startBrowseActivity("Browse");
		Intent tPicker = shadowOf(tActivity).getNextStartedActivityForResult().intent;
		shadowOf(tActivity).receiveResult(tPicker, Activity.RESULT_CANCELED, null);
		assertEquals("[SelectionCancelled/status]", mHost.mEvents.toString());
		// A cancelled pick leaves no image to fetch.
		assertNull(mHost.call("GetImage"));
	}

	@Test
	public void encodeWritesAResizedJpeg() throws Exception
	{
		FREBitmapData tImage = FREBitmapData.newBitmapData(8, 4, false, new Byte[] { 0, 0, (byte)0xFF, (byte)0xFF });
		FREByteArray tBytes = FREByteArray.newByteArray();
		// Asks for an 8x4 bitmap to be written as a 4x2 JPEG into the byte array.
		mHost.call("Encode", tImage, tBytes, FREObject.newObject(4), FREObject.newObject(2));
		byte[] tJpeg = new byte[(int)tBytes.getLength()];
		tBytes.getBytes().get(tJpeg);
		Bitmap tDecoded = BitmapFactory.decodeByteArray(tJpeg, 0, tJpeg.length);
		assertEquals(4, tDecoded.getWidth());
		assertEquals(2, tDecoded.getHeight());
	}

	@Test
	public void internalDirectoryIsTheAppsPictures() throws Exception
	{
		String tPath = mHost.call("GetInternalDirectory").getAsString();
		assertEquals(mHost.mActivity.getExternalFilesDir("Pictures").getAbsolutePath(), tPath);
		// The call also creates the directory, not just returns its path.
		assertTrue(new File(tPath).isDirectory());
	}
}
