/*
 * Turns an asset packed in the app into a real file under the cache folder by streaming its bytes
 * across, for callers that need a file path rather than an asset stream.
 */
package com.elsarix.extension.notifications.util;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets {

	/**
	 * Copies the app's asset of that name into the cache folder, so that a notification can
	 * play it, and returns that file; null when the app has no such asset.
	 */
	public static File getAssetFile(Activity activity, String name) {
		File file = new File(activity.getCacheDir(), name);
		try {
			// A name with folders, such as "sounds/ping.mp3", needs cache/sounds to exist before
			// the output stream can open.
			file.getParentFile().mkdirs();
			InputStream in = activity.getAssets().open(name);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8 KB chunks until read reports the end of the asset.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			return file;
		}
		catch (Exception e) {
			// Any failure, a missing asset included, gives null.
			return null;
		}
	}
}
