/*
 * Walks a zip's entries with ZipFile and writes those under a name prefix to disk: all of them for
 * Extract, or only those whose copy on disk differs for Validate. Write does the walk, IsSame
 * judges a difference by length and then CRC32, and Copy streams bytes to a file, to a checksum or
 * to both. A ZipUtil holds only the path, so it can be used again.
 */
package com.solderel.filesystemane;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Writes the entries of a zip file (a pack, or the app's own package) under a directory, each at
 * its full entry name: extracting prefix "assets/assets" into "cache" gives "cache/assets/assets/...".
 */
public class ZipUtil
{
	public static final String TAG = "FileSystemANE";

	private String mZipPath;

	public ZipUtil(String aZipPath)
	{
		mZipPath = aZipPath;
	}

	/** Writes every entry whose name starts with aPrefix under aDestDir. */
	public void Extract(String aPrefix, String aDestDir) throws IOException
	{
		Write(aPrefix, aDestDir, false);
	}

	/** Writes again the entries under aPrefix that are missing under aDestDir or differ from the zip. */
	public void Validate(String aPrefix, String aDestDir) throws IOException
	{
		Write(aPrefix, aDestDir, true);
	}

	private void Write(String aPrefix, String aDestDir, boolean aOnlyChanged) throws IOException
	{
		// Opened on each call and closed in the finally, even when a write throws.
		ZipFile tZip = new ZipFile(mZipPath);
		try
		{
			Enumeration<? extends ZipEntry> tEntries = tZip.entries();
			while (tEntries.hasMoreElements())
			{
				ZipEntry tEntry = tEntries.nextElement();
				// A plain startsWith test: "assets/a" also matches "assets/ab/x", and an empty
				// prefix matches everything.
				if (!tEntry.getName().startsWith(aPrefix))
				{
					continue;
				}
				// The whole entry name is kept under aDestDir; the prefix is not stripped.
				File tFile = new File(aDestDir, tEntry.getName());
				if (tEntry.isDirectory())
				{
					// Directory entries only create folders; file entries make their parent
					// folders below, because a zip need not list its directories.
					tFile.mkdirs();
				}
				else if (!aOnlyChanged || !IsSame(tEntry, tFile))
				{
					Log.d(TAG, "ZipUtil write " + tFile.getPath());
					tFile.getParentFile().mkdirs();
					InputStream tIn = tZip.getInputStream(tEntry);
					OutputStream tOut = new FileOutputStream(tFile);
					try
					{
						// No checksum is wanted while extracting, so only the output stream is
						// passed.
						Copy(tIn, tOut, null);
					}
					finally
					{
						tIn.close();
						tOut.close();
					}
				}
			}
		}
		finally
		{
			tZip.close();
		}
	}

	private static boolean IsSame(ZipEntry aEntry, File aFile) throws IOException
	{
		// A missing file, a directory, or a length other than the entry's uncompressed size counts
		// as different without reading anything.
		if (!aFile.isFile() || aFile.length() != aEntry.getSize())
		{
			return false;
		}
		CRC32 tCrc = new CRC32();
		InputStream tIn = new FileInputStream(aFile);
		try
		{
			Copy(tIn, null, tCrc);
		}
		finally
		{
			tIn.close();
		}
		// Equal length alone is not enough: a 10-byte file is skipped only when its CRC32 also
		// matches the CRC stored for the entry.
		return tCrc.getValue() == aEntry.getCrc();
	}

	private static void Copy(InputStream aIn, OutputStream aOut, CRC32 aCrc) throws IOException
	{
		byte[] tBuffer = new byte[8192];
		int tRead;
		// Either sink may be null, so the same loop serves extraction and checksumming.
		while ((tRead = aIn.read(tBuffer)) > 0)
		{
			if (aOut != null)
			{
				aOut.write(tBuffer, 0, tRead);
			}
			if (aCrc != null)
			{
				aCrc.update(tBuffer, 0, tRead);
			}
		}
	}
}
