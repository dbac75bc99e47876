/*
 * Checks the tool extension's device and manifest queries through a host that calls functions by
 * name. Between calls, the test changes Robolectric's package manager to steer the feature and
 * meta-data answers.
 */
package com.solderel.frimatoolane;

import android.content.pm.PackageManager;

import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrimaToolANEExtensionTest
{
	private final Host mHost = new Host(new FrimaToolANEExtension(), "");

	@Test
	public void osVersionIsTheApiLevel() throws Exception
	{
		// The expected value is the SDK level the tests run under, so it moves with that level.
		assertEquals(35, mHost.call("GetOSVersion").getAsInt());
	}

	@Test
	public void hasSystemFeatureAsksThePackageManager() throws Exception
	{
		// The function takes the enum's ordinal, so reordering EAndroidFeature changes which
		// feature an index asks about.
		int tCamera = FrimaToolANEContext.EAndroidFeature.ANDROID_FEATURE_CAMERA.ordinal();
		shadowOf(mHost.mActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		// The same call answers differently after the shadow package manager's feature flag
		// changes, so the answer is not cached.
		assertFalse(mHost.call("HasSystemFeature", FREObject.newObject(tCamera)).getAsBool());
		shadowOf(mHost.mActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		assertTrue(mHost.call("HasSystemFeature", FREObject.newObject(tCamera)).getAsBool());
		// An index beyond the enum yields a null result instead of a boolean.
		assertNull(mHost.call("HasSystemFeature", FREObject.newObject(1000)));
	}

	@Test
	public void manifestMetaDataIsReadByType() throws Exception
	{
		// These keys come from the app's manifest meta-data.
		assertEquals("ANDROID", mHost.call("GetManifestMetaDataString", FREObject.newObject("CMSPlatform")).getAsString());
		assertEquals(30, mHost.call("GetManifestMetaDataInt", FREObject.newObject("DownloadConnectionTimeout")).getAsInt());
		// An absent integer key reads as 0.
		assertEquals(0, mHost.call("GetManifestMetaDataInt", FREObject.newObject("NoSuchKey")).getAsInt());
		// The app declares no Bool or Float meta-data; the host's package manager is given some.
		android.os.Bundle tMetaData = shadowOf(mHost.mActivity.getPackageManager()).getInternalMutablePackageInfo(mHost.mActivity.getPackageName()).applicationInfo.metaData;
		// Edits the bundle the package manager returns, so the functions see the new keys without
		// a manifest change.
		tMetaData.putBoolean("Flag", true);
		tMetaData.putFloat("Scale", 1.5f);
		assertTrue(mHost.call("GetManifestMetaDataBool", FREObject.newObject("Flag")).getAsBool());
		assertEquals(1.5, mHost.call("GetManifestMetaDataFloat", FREObject.newObject("Scale")).getAsDouble(), 0);
	}
}
