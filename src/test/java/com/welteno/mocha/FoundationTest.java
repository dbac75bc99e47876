/*
 * Exercises the Foundation-style classes: property-list serialization in both directions, NSData
 * loading and writing, and URL parsing. It also covers notifications and invocations dispatched
 * through Selector, user defaults and file management. Every test needs Support to hold the
 * application context first, which setUp supplies. Errors come back through an Out holder that
 * some calls fill and others leave empty, so tests check hasValue after a call.
 */
package com.welteno.mocha;

import com.welteno.mocha.support.Out;
import com.welteno.mocha.support.Selector;
import com.welteno.mocha.support.SelectorTarget;
import com.welteno.mocha.support.Support;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest
{
	@Before
	public void setUp()
	{
		// Runs before each test so every class reading the context through Support finds the
		// Robolectric application.
		Support.setContext(RuntimeEnvironment.getApplication());
	}

	private static byte[] bytesOf(Object aData)
	{
		// Property-list data values come back as NSData; this yields their raw bytes.
		return ((NSData)aData).bytes();
	}

	@Test
	public void propertyListReadsBackWhatItWrote()
	{
		HashMap<String, Object> tInner = new HashMap<String, Object>();
		tInner.put("real", 2.5);
		tInner.put("no", false);
		ArrayList<Object> tList = new ArrayList<Object>(Arrays.asList("one", 2, 3.5, true, tInner));
		HashMap<String, Object> tRoot = new HashMap<String, Object>();
		tRoot.put("name", "mocha");
		tRoot.put("count", 42);
		// Above the int maximum of 2147483647, so the round trip has to keep it as a long.
		tRoot.put("big", 3000000000L);
		tRoot.put("yes", true);
		tRoot.put("list", tList);
		tRoot.put("data", NSData.dataWithBytesNoCopy(new byte[] { 1, 2, 3, (byte)0xFF }));
		// A copy, so the nested map and the one inside the list are separate instances with equal
		// contents.
		tRoot.put("nested", new HashMap<String, Object>(tInner));

		Out<NSError> tError = new Out<NSError>();
		String tText = NSPropertyListSerialization.stringWithPropertyListFormatOptionsAndError(tRoot, NSPropertyListSerialization.NSPropertyListXMLFormat_v1_0, NSPropertyListSerialization.NSPropertyListWriteOptions.Default, tError);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> tRead = (HashMap<String, Object>)NSPropertyListSerialization.propertyListWithStringOptionsFormatAndError(tText, NSPropertyListSerialization.NSPropertyListReadOptions.Default, NSPropertyListSerialization.NSPropertyListXMLFormat_v1_0, tError);
		// The error text is the failure message, so a failed read shows why.
		assertFalse(String.valueOf(tError.getValue()), tError.hasValue());
		// The data entry is taken out of both maps and compared by bytes, leaving the rest to be
		// compared with equals.
		assertArrayEquals(new byte[] { 1, 2, 3, (byte)0xFF }, bytesOf(tRead.remove("data")));
		tRoot.remove("data");
		assertEquals(tRoot, tRead);

		// The same round trip through NSData instead of a string, with a list as the root.
		NSData tData = NSPropertyListSerialization.dataWithPropertyListFormatOptionsAndError(tList, NSPropertyListSerialization.NSPropertyListXMLFormat_v1_0, NSPropertyListSerialization.NSPropertyListWriteOptions.Default, tError);
		assertEquals(tList, NSPropertyListSerialization.propertyListWithDataOptionsFormatAndError(tData, NSPropertyListSerialization.NSPropertyListReadOptions.Default, NSPropertyListSerialization.NSPropertyListXMLFormat_v1_0, tError));

		// Dates are written in UTC with a Z, whatever the default time zone.
		String tDate = NSPropertyListSerialization.stringWithPropertyListFormatOptionsAndError(new ArrayList<Object>(Arrays.asList(new Date(0))), NSPropertyListSerialization.NSPropertyListXMLFormat_v1_0, NSPropertyListSerialization.NSPropertyListWriteOptions.Default, tError);
		assertTrue(tDate, tDate.contains("<date>1970-01-01T00:00:00Z</date>"));

		// Truncated XML returns null and fills the error holder.
		assertNull(NSPropertyListSerialization.propertyListWithStringOptionsFormatAndError("<plist><dict>", NSPropertyListSerialization.NSPropertyListReadOptions.Default, NSPropertyListSerialization.NSPropertyListXMLFormat_v1_0, tError));
		assertTrue(tError.hasValue());
	}

	@Test
	public void dataComesFromFilesAndStreamsAndGoesBack() throws Exception
	{
		File tFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "data.bin");
		Files.write(tFile.toPath(), "hello".getBytes("UTF-8"));
		NSData tFromFile = NSData.dataWithContentsOfFile(tFile.getPath());
		assertEquals("hello", new String(tFromFile.bytes(), "UTF-8"));
		// The well-known MD5 and Base64 of the five bytes of "hello".
		assertEquals("5d41402abc4b2a76b9719d911017c592", tFromFile.MD5Hash());
		assertEquals("aGVsbG8=", tFromFile.base64Encoding());
		// A missing file gives null rather than empty data.
		assertNull(NSData.dataWithContentsOfFile(tFile.getPath() + ".missing"));
		// Each load closes its file.
		int tOpenFiles = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
		{
			NSData.dataWithContentsOfFile(tFile.getPath());
		}
		assertTrue(new File("/proc/self/fd").list().length < tOpenFiles + 10);

		NSMutableData tMutable = new NSMutableData();
		// appendDataByReference takes both NSData and a plain byte array.
		tMutable.appendDataByReference(NSData.dataWithContentsOfStream(new ByteArrayInputStream("hel".getBytes("UTF-8"))));
		tMutable.appendDataByReference("lo".getBytes("UTF-8"));
		assertEquals(5, tMutable.length());
		assertEquals("hello", tMutable.toString());
		File tCopy = new File(tFile.getPath() + ".copy");
		// The copy is written through the atomic path and must hold the same five bytes.
		assertTrue(tMutable.writeToFileAtomically(tCopy.getPath(), true));
		assertEquals("hello", new String(Files.readAllBytes(tCopy.toPath()), "UTF-8"));
		// Truncating to zero empties the buffer.
		tMutable.setLength(0);
		assertEquals(0, tMutable.length());
	}

	@Test
	public void urlPartsAndFullUrl()
	{
		NSURL tUrl = NSURL.URLWithString("https://example.org:8443/a/b?x=1#top");
		assertEquals("https", tUrl.scheme());
		assertEquals("example.org", tUrl.host());
		assertEquals(Integer.valueOf(8443), tUrl.port());
		assertEquals("/a/b", tUrl.path());
		assertEquals("x=1", tUrl.query());
		// path() has no trailing slash, but the full URL puts one after the path before the query.
		assertEquals("https://example.org:8443/a/b/?x=1#top", tUrl.fullURL());
		assertEquals("https://example.org:8443/a/b/?x=1", tUrl.fullURLMinusFragment());
	}

	/**
	 * A public static class with annotated public methods, so Selector can find and call them by
	 * name.
	 */
	public static class Receiver
	{
		final List<Object> mReceived = new ArrayList<Object>();

		@SelectorTarget
		public void noticed(NSNotification aNotification)
		{
			// Records only the name, so the test can see which notifications arrived.
			mReceived.add(aNotification.name());
		}

		@SelectorTarget
		public String join(String aFirst, Integer aSecond)
		{
			return aFirst + aSecond;
		}
	}

	@Test
	public void notificationsAndInvocationsReachTheirTargets() throws Exception
	{
		Receiver tReceiver = new Receiver();
		// Registers for "ping" with a null object, so a ping from any sender is delivered.
		NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(tReceiver, new Selector("noticed"), "ping", null);
		NSNotificationCenter.defaultCenter().postNotificationNameAndObject("ping", this);
		NSNotificationCenter.defaultCenter().postNotificationNameAndObject("other", this);
		// Only the notification with the observed name reaches the receiver.
		assertEquals("[ping]", tReceiver.mReceived.toString());

		Selector tJoin = new Selector("join");
		NSInvocation tCall = NSInvocation.invocationWithMethodSignature(NSObject.methodSignatureForSelector(tReceiver, tJoin));
		tCall.setTarget(tReceiver);
		tCall.setSelector(tJoin);
		// The first method argument goes at index 2; accepted arguments return null.
		assertNull(tCall.setArgumentAtIndex("a", 2));
		assertNull(tCall.setArgumentAtIndex(7, 3));
		// Index 4 is past join's two parameters and gives a non-null result.
		assertTrue(tCall.setArgumentAtIndex(8, 4) != null);
		Out<NSError> tError = new Out<NSError>();
		// join("a", 7) concatenates to "a7".
		assertEquals("a7", tCall.invokeWithError(tError));
		assertFalse(tError.hasValue());

		// The if-responds form returns null for a missing method and leaves the error empty.
		assertNull(new Selector("missing").invokeIfRespondsToSelectorWithError(tError, tReceiver));
		assertFalse(tError.hasValue());
		// Invoking a missing selector directly fills the error.
		assertNull(new Selector("missing").invokeWithError(tError, tReceiver));
		assertTrue(tError.hasValue());
	}

	@Test
	public void defaultsAndFilesPersist()
	{
		NSUserDefaults.standardUserDefaults().setBooleanForKey(true, "flag");
		NSUserDefaults.standardUserDefaults().setLongForKey(12L, "when");
		assertEquals(Boolean.TRUE, NSUserDefaults.standardUserDefaults().booleanForKey("flag"));
		// An unset key gives null from booleanForKey but false from boolForKey.
		assertNull(NSUserDefaults.standardUserDefaults().booleanForKey("unset"));
		assertFalse(NSUserDefaults.standardUserDefaults().boolForKey("unset"));
		assertTrue(NSUserDefaults.standardUserDefaults().contains("when"));
		// backlogSettings is a separate store that does not see keys set on the standard defaults.
		assertFalse(NSUserDefaults.backlogSettings().contains("when"));

		NSFileManager tFiles = NSFileManager.defaultManager();
		String tRoot = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		assertTrue(tFiles.createDirectoryAtPath(tRoot + "/dir"));
		// Writes a one-byte file to copy and move.
		NSData.dataWithBytesNoCopy(new byte[] { 9 }).writeToFileAtomically(tRoot + "/dir/a", false);
		Out<NSError> tError = new Out<NSError>();
		assertTrue(tFiles.copyItemAtPathToPathAndError(tRoot + "/dir/a", tRoot + "/dir/b", tError));
		// A bare file name copies into the working directory.
		File tBare = new File("foundation-test-copy");
		// Backup cleanup in case the test fails before the delete below.
		tBare.deleteOnExit();
		assertTrue(tFiles.copyItemAtPathToPathAndError(tRoot + "/dir/a", tBare.getName(), tError));
		assertTrue(tBare.delete());
		assertTrue(tFiles.moveItemAtPathToPath(tRoot + "/dir/b", tRoot + "/dir/c"));
		String[] tNames = tFiles.contentsOfDirectoryAtPathAndError(tRoot + "/dir", tError);
		Arrays.sort(tNames);
		// The listing holds full paths, not bare names, and is sorted first so the comparison does
		// not depend on listing order.
		assertEquals("[" + tRoot + "/dir/a, " + tRoot + "/dir/c]", Arrays.toString(tNames));
		// Removes the directory together with the two files still in it.
		assertTrue(tFiles.removeItemAtPathAndError(tRoot + "/dir", tError));
		assertFalse(tFiles.fileExistsAtPath(tRoot + "/dir"));
	}
}
