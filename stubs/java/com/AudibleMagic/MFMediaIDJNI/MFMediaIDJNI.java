// Stand-in for the Audible Magic audio-recognition SDK, a device-side library with a native core
// that can't be had here. It cannot listen, so an identification never finds anything: IdentifyNow
// answers no response (0).
package com.AudibleMagic.MFMediaIDJNI;

import java.io.File;
import java.io.FileNotFoundException;

public class MFMediaIDJNI
{
	private String mPrivateDataFolder;
	private long mNextMediaID = 1;

	public void MediaIDSetPrivateDataFolder(String aFolder)
	{
		mPrivateDataFolder = aFolder;
	}

	/** Opens a recognizer with the given config file and answers its handle. */
	public long MediaIDCreate(String aConfigPath) throws FileNotFoundException
	{
		if (!new File(aConfigPath).isFile())
		{
			throw new FileNotFoundException("No recognizer config at " + aConfigPath + " (data folder " + mPrivateDataFolder + ")");
		}
		return mNextMediaID++;
	}

	/** Listens and identifies; with no microphone and no service behind it, nothing is found. */
	public long IdentifyNow(long aMediaID)
	{
		return 0;
	}

	public int ResponseGetIDStatus(long aResponse)
	{
		return 0;
	}

	public String ResponseGetAsString(long aResponse)
	{
		return "";
	}

	public void ResponseDestroy(long aResponse)
	{
	}
}
