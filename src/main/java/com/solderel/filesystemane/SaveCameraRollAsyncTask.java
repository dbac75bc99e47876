/*
 * An AsyncTask with no parameters, progress or result, whose background step returns null straight
 * away.
 */
package com.solderel.filesystemane;

import android.os.AsyncTask;

/**
 * The task the context keeps for a save to the camera roll and cancels on dispose. The save
 * itself runs in SaveImageToCameraRoll.
 */
public class SaveCameraRollAsyncTask extends AsyncTask<Void, Void, Void>
{
	@Override
	protected Void doInBackground(Void... aParams)
	{
		return null;
	}
}
