/*
 * Runs ComScoreLib's functions through the Host, then checks the comScore SDK's static state for
 * the app name, the secure flag and one more start.
 */
package com.alretix;

import com.adobe.fre.FREObject;
import com.comscore.analytics.comScore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ComScoreLibTest {

	@Test
	public void valuesReachTheSdk() throws Exception {
		Host host = new Host(new ComScoreLib(), "");
		host.call("setAppName", FREObject.newObject("Snapshot"));
		host.call("setSecure", FREObject.newObject(true));
		// Read before notifyStart because the count is static and may carry over from other tests,
		// so the check is for exactly one more.
		int starts = comScore.getStartCount();
		host.call("notifyStart");
		assertEquals("Snapshot", comScore.getAppName());
		assertTrue(comScore.isSecure());
		assertEquals(starts + 1, comScore.getStartCount());
	}
}
