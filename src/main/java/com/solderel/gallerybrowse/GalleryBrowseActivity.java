/*
 * Lets the user pick an image through a gallery chooser or take a photo with the camera, then
 * leaves the decoded, upright bitmap in the shared extension context for the ActionScript side.
 * The launching intent's "camera" extra picks the path in onCreate. Both paths start one activity
 * for result under REQUEST_ACTION_PICK. onActivityResult loads the image, corrects its EXIF
 * rotation, stores it in GalleryBrowseExtension.Context.mSelectedImage and dispatches an
 * ImageSelected or SelectionCancelled status event. The camera writes its photo to capture.jpg in
 * the external cache directory, so onCreate and onActivityResult must build that path the same
 * way.
 */
package com.solderel.gallerybrowse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class GalleryBrowseActivity extends Activity
{
    /**
     * Request code for the image pick or capture.
     */
    static public final int REQUEST_ACTION_PICK = 1;
    /**
     * Identifier for the class to be used in log calls.
     */
    static public final String TAG = "GalleryBrowseActivity";

    /**
     * Set only when no app can handle the capture intent. onActivityResult then shows the denial
     * dialog instead of cancelling silently. It stays false on the gallery path.
     */
    private boolean mIsNoCamAccess = false;

    @Override
    public void onCreate(Bundle aSavedInstanceState)
    {
        super.onCreate(aSavedInstanceState);
        Log.d(TAG, "onCreate(" + aSavedInstanceState + ")");

        Bundle tBundle = this.getIntent().getExtras();
        // A missing extra reads as false, so the gallery chooser is the default path.
        boolean tLaunchCam = tBundle.getBoolean("camera");

        List<Intent> tCameraIntents = new ArrayList<Intent>();

        Intent tCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera app to write the full photo to this file instead of
        // returning it in the result intent. onActivityResult rebuilds the same path to read it
        // back.
        Uri tOutputMediaFile = Uri.fromFile(new File(getExternalCacheDir(), "capture.jpg"));
        tCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tOutputMediaFile);

        PackageManager tPackageManager = getPackageManager();
        List<ResolveInfo> tListCam = tPackageManager.queryIntentActivities(tCaptureIntent, 0);

        // Builds one explicit copy of the capture intent for each camera activity found, each
        // bound to that activity's package and class name.
        for(ResolveInfo res : tListCam)
        {
            final String tPackageName = res.activityInfo.packageName;

            Log.d(TAG, "Package Name to create app chooser( " + tPackageName + " )");

            Intent tIntent = new Intent(tCaptureIntent);
            tIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            tIntent.setPackage(tPackageName);
            tCameraIntents.add(tIntent);
        }

        final Intent tPickIntent = new Intent();
        tPickIntent.setType("image/*");
        tPickIntent.setAction(Intent.ACTION_GET_CONTENT);

        String tPickTitle = "Source" ;
        Intent tChooserIntent = Intent.createChooser(tPickIntent, tPickTitle);

        if (tLaunchCam)
        {
            try
            {
                startActivityForResult(tCaptureIntent, REQUEST_ACTION_PICK);
            }
            catch (ActivityNotFoundException e)
            {
                Log.d(TAG, "ERROR ActivityNotFoundException : " + e.getMessage());
                e.printStackTrace();

                // ActivityNotFoundException means no installed app handles ACTION_IMAGE_CAPTURE.
                // No result will come, so the denial dialog is shown now.
                mIsNoCamAccess = true;
                // With RESULT_CANCELED and mIsNoCamAccess set, onActivityResult takes the dialog
                // branch rather than the plain cancel branch.
                onActivityResult(REQUEST_ACTION_PICK, RESULT_CANCELED, null);
            }
        }
        else
        {
            startActivityForResult(tChooserIntent, REQUEST_ACTION_PICK);
        }

    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
    {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        Log.d(TAG, "onActivityResult(" + aRequestCode + ", " + aResultCode + ", " + aData + ")");

        switch (aRequestCode)
        {
            case REQUEST_ACTION_PICK:
            {
                if (aResultCode == RESULT_OK)
                {
                    // The context is the static one stored by
                    // GalleryBrowseExtension.createContext. When it is null no event can be sent,
                    // but the activity still finishes below.
                    GalleryBrowseContext tContext = GalleryBrowseExtension.Context;

                    if (tContext != null)
                    {
                        try
                        {
                            // Cleared first so that a decode which fails without throwing leaves
                            // null, and the code further down then reports SelectionCancelled.
                            tContext.mSelectedImage = null;
                            Uri tUri = null;
                            File file = null;
                            // A data intent that is null or has no URI is taken as the capture
                            // path, with the photo in the cache file. A picker returns its URI in
                            // the data intent instead.
                            if(aData == null || aData.getData() == null)
                            {
                                tUri = Uri.fromFile(new File(getExternalCacheDir(), "capture.jpg"));
                                file = new File(tUri.getPath());
                            }
                            else
                            {
                                tUri = aData.getData();
                            }

                            Log.d(TAG, "Image URI : " + tUri.getPath() + "(" + tUri.toString() + ")");

                            if(file == null)
                            {
                                // Picked images are decoded at full resolution through the content
                                // resolver, without the downsampling that the capture file gets.
                                tContext.mSelectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), tUri);
                            }
                            else
                            {
                                try
                                {
                                    Log.d(TAG, "BitmapFactory Option");
                                    BitmapFactory.Options o = new BitmapFactory.Options();
                                    // A bounds-only decode fills outWidth and outHeight without
                                    // allocating pixels. It consumes the stream, so the file is
                                    // opened a second time for the real decode.
                                    o.inJustDecodeBounds = true;
                                    o.inDither=false;
                                    o.inPurgeable=true;
                                    o.inInputShareable=true;
                                    // Find the correct scale value. It should be the power of 2.
                                    final int REQUIRED_SIZE=1024;
                                    FileInputStream tBoundsStream = new FileInputStream(file);
                                    BitmapFactory.decodeStream(tBoundsStream, null, o);
                                    tBoundsStream.close();
                                    int width_tmp=o.outWidth, height_tmp=o.outHeight;
                                    int scale=1;
                                    // Doubles the scale while one more halving still keeps both
                                    // sides at 1024 or more. Example: a 4000x3000 photo gives 2000
                                    // and 1500 at scale 1, so the scale becomes 2. At scale 2,
                                    // 4000/2/2 is 1000, below 1024, so the loop stops at 2. If the
                                    // bounds decode failed, outWidth is -1 and the loop stops at
                                    // scale 1.
                                    while(true)
                                    {
                                        if(width_tmp/scale/2 < REQUIRED_SIZE || height_tmp/scale/2 < REQUIRED_SIZE)
                                        {
                                            break;
                                        }
                                        scale*=2;
                                    }

                                    // Decode with inSampleSize
                                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                                    // A sample size of 2 decodes every second pixel in each
                                    // direction, so the 4000x3000 example arrives as about
                                    // 2000x1500.
                                    o2.inSampleSize=scale;

                                    FileInputStream tImageStream = new FileInputStream(file);
                                    tContext.mSelectedImage = BitmapFactory.decodeStream(tImageStream, null, o2);
                                    tImageStream.close();
                                }
                                catch (FileNotFoundException e)
                                {
                                    // The image stays null here, so the check below reports
                                    // SelectionCancelled.
                                    Log.d(TAG, "ERROR FileNotFoundException : " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }

                            if(tContext.mSelectedImage != null)
                            {
                                Log.d(TAG, "Get Image rotation information");

                                // Orientation tags other than 90, 180 and 270, including the
                                // mirrored ones, leave tRotInDegrees at 0. A URI whose path is not
                                // a file (a content:// pick) has no tags to read and stays normal.
                                int tRot = ExifInterface.ORIENTATION_NORMAL;
                                // Only file URIs resolve to an existing file. The path of a
                                // content URI does not, so its orientation is never read.
                                if(new File(tUri.getPath()).isFile())
                                {
                                    tRot = new ExifInterface(tUri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                }
                                int tRotInDegrees = 0;
                                switch(tRot)
                                {
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        tRotInDegrees = 90;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        tRotInDegrees = 180;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        tRotInDegrees = 270;
                                        break;
                                }

                                Log.d(TAG, "Rotation is " + tRotInDegrees + " degree.");

                                Matrix tMtx = new Matrix();
                                if(tRot != 0.0f)
                                {
                                    tMtx.preRotate(tRotInDegrees);
                                }

                                int tWidth = tContext.mSelectedImage.getWidth();
                                int tHeight = tContext.mSelectedImage.getHeight();

                                Log.d(TAG, "Image Width and Height : " + tWidth + " x " + tHeight);

                                // Redraws the bitmap through the rotation matrix with filtering. A
                                // 90 or 270 degree turn swaps the sides, so 2000x1500 becomes
                                // 1500x2000.
                                tContext.mSelectedImage = Bitmap.createBitmap(tContext.mSelectedImage, 0, 0, tWidth, tHeight, tMtx, true);
                            }

                            // The event carries only its name. The pixels stay in mSelectedImage
                            // until GetImage reads and clears them.
                            if (tContext.mSelectedImage != null)
                            {
                                Log.d(TAG, "ImageSelected");
                                // Dispatch the data to AS
                                tContext.dispatchStatusEventAsync("ImageSelected", "status");
                            }
                            else
                            {
                                Log.d(TAG, "SelectionCancelled");
                                tContext.dispatchStatusEventAsync("SelectionCancelled", "status");
                            }
                        }
                        catch (Exception | OutOfMemoryError e)
                        {
                            // Any exception, including an IOException from ExifInterface, and
                            // running out of memory while decoding a large picked photo, are
                            // reported as a cancel. This way the caller always gets exactly one
                            // status event.
                            Log.d(TAG, "SelectionCancelled : " + e.getMessage());
                            e.printStackTrace();
                            tContext.dispatchStatusEventAsync("SelectionCancelled", "status");

                        }
                    }

                    // Runs after every outcome of a successful result, including when the context
                    // was null and nothing was dispatched.
                    finish();
                }
                else if(mIsNoCamAccess)
                {
                    AlertDialog.Builder tDialogBuilder = new AlertDialog.Builder(this);
                    tDialogBuilder.setMessage("Camera access has been denied.");
                    // Not cancelable, so the OK button is the only way out. It sends the single
                    // SelectionCancelled event and finishes the activity.
                    tDialogBuilder.setCancelable(false);
                    tDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            GalleryBrowseContext tContext = GalleryBrowseExtension.Context;
                            if (tContext != null)
                            {
                                tContext.mSelectedImage = null;

                                // Sending SelectionCancelled result to AS
                                tContext.dispatchStatusEventAsync("SelectionCancelled", "status");
                            }

                            finish();
                        }
                    });

                    AlertDialog tAlert = tDialogBuilder.create();
                    tAlert.show();
                }
                else
                {
                    // User has cancelled the image selection. Send SelectionCancelled to the client.

                    GalleryBrowseContext tContext = GalleryBrowseExtension.Context;
                    if (tContext != null)
                    {
                        tContext.mSelectedImage = null;

                        // Sending SelectionCancelled result to AS
                        tContext.dispatchStatusEventAsync("SelectionCancelled", "status");
                    }

                    finish();
                }

                break;
            }

            default:
                // Unknown codes are only logged, and the activity is not finished.
                Log.d(TAG, "unknown request code - " + aRequestCode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d(TAG, "Detect rotation");

        super.onConfigurationChanged(newConfig);
    }


}
