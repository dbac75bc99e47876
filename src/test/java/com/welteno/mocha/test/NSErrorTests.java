/*
 * Checks NSError's factory errorWithDomainCodeAndUserInfo over each pairing of a null or set
 * domain with a null, empty or filled user-info map. It then checks errorWithException and the
 * toString and description texts. Most cases pass code 235 and assert only that the code is
 * non-zero, not its exact value. Each case creates its own error, so no state is shared.
 */
package com.welteno.mocha.test;

import android.test.AndroidTestCase;

import com.welteno.mocha.NSError;

import java.util.HashMap;

import junit.framework.Assert;

public class NSErrorTests extends AndroidTestCase {
	
	/*
	 * Creating an error
	 */

	public void testNSErrorCodeOnly() throws Throwable {
		// A null domain and a null user info must both come back as null, not replaced by
		// defaults.
		NSError error = NSError.errorWithDomainCodeAndUserInfo(null, 235, null);
		Assert.assertTrue("error should not be null.", error != null);
		Assert.assertTrue("domain should be null.", error.getDomain() == null);
		Assert.assertTrue("code should not be zero.", error.getCode() != 0);
		Assert.assertTrue("user info should be null.", error.getUserInfo() == null);
	}
	
	public void testNSErrorDomainAndCode() throws Throwable {
		NSError error = NSError.errorWithDomainCodeAndUserInfo("foo", 235, null);
		Assert.assertTrue("error should not be null.", error != null);
		// Calling length() on the domain also makes the case fail with a NullPointerException if
		// the domain came back null.
		Assert.assertTrue("domain should not be null.", error.getDomain().length() != 0);
		Assert.assertTrue("code should not be zero.", error.getCode() != 0);
		Assert.assertTrue("user info should be null.", error.getUserInfo() == null);
	}
	
	public void testNSErrorDomainCodeAndEmptyUserInfo() throws Throwable {
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		NSError error = NSError.errorWithDomainCodeAndUserInfo("foo", 235, userInfo);
		Assert.assertTrue("error should not be null.", error != null);
		Assert.assertTrue("domain should not be null.", error.getDomain().length() != 0);
		Assert.assertTrue("code should not be zero.", error.getCode() != 0);
		// An empty map passed in must come back as a map of size 0; a null here would throw
		// instead of failing the assert.
		Assert.assertTrue("user info should be empty.", error.getUserInfo().size() == 0);
	}
	
	public void testNSErrorDomainCodeAndUserInfo() throws Throwable {
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("kFirstName", "Joe");
		userInfo.put("kLastName", "Schmuck");
		NSError error = NSError.errorWithDomainCodeAndUserInfo("foo", 235, userInfo);
		Assert.assertTrue("error should not be null.", error != null);
		Assert.assertTrue("domain should not be null.", error.getDomain().length() != 0);
		Assert.assertTrue("code should not be zero.", error.getCode() != 0);
		// Only the entry count is checked; two keys in must give two out, and the stored values
		// are not compared.
		Assert.assertTrue("user info's count should be two.", 2 == error.getUserInfo().size());
	}

	public void testNSErrorCodeAndEmptyUserInfo() throws Throwable {
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		NSError error = NSError.errorWithDomainCodeAndUserInfo(null, 235, userInfo);
		Assert.assertTrue("error should not be null.", error != null);
		Assert.assertTrue("domain should be null.", error.getDomain() == null);
		Assert.assertTrue("code should not be zero.", error.getCode() != 0);
		// The domain and user info are handled separately, so a null domain must not cause an
		// empty map to be dropped.
		Assert.assertTrue("user info should be empty.", error.getUserInfo().size() == 0);
	}
	
	public void testNSErrorCodeAndUserInfo() throws Throwable {
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("kFirstName", "Joe");
		userInfo.put("kLastName", "Schmuck");
		NSError error = NSError.errorWithDomainCodeAndUserInfo(null, 235, userInfo);
		Assert.assertTrue("error should not be null.", error != null);
		Assert.assertTrue("domain should be null.", error.getDomain() == null);
		Assert.assertTrue("code should not be zero.", error.getCode() != 0);
		Assert.assertTrue("user info's count should be two.", 2 == error.getUserInfo().size());
	}

	public void testNSErrorWithException() throws Throwable {
		String error_message = "An error has occurred.";
		Exception exception = new Exception(error_message);
		// This factory takes no domain or code, so the asserts below pin what it supplies: a
		// non-empty domain and code 0.
		NSError error = NSError.errorWithException(exception);
		Assert.assertTrue("error should not be null.", error != null);
		Assert.assertTrue("domain should not be null.", error.getDomain().length() != 0);
		Assert.assertTrue("code should be zero.", error.getCode() == 0);
		// The wrapped exception must be stored in user info under the key "kNSErrorExceptionKey";
		// if it is missing, get returns null and getMessage throws.
		Exception NSErrorExceptionKey = (Exception)error.getUserInfo().get("kNSErrorExceptionKey");
		// The stored exception's message is compared by content with equals, so the original
		// message text must survive unchanged.
		Assert.assertTrue("user info's should be equal to the message.", true == NSErrorExceptionKey.getMessage().equals(error_message));
	}

	/*
	 * Accessing the Description
	 */

	public void testNSErrorToString() throws Throwable {
		NSError error = NSError.errorWithDomainCodeAndUserInfo("foo", 235, null);
		// Builds the text with user info set to null, so toString must cope with a missing map.
		Assert.assertTrue("error.toString().length() should not be zero", error.toString().length() != 0);
	}
	
	public void testNSErrorDescription() throws Throwable {
		NSError error = NSError.errorWithDomainCodeAndUserInfo("foo", 235, null);
		Assert.assertTrue("error.toString().length() should not be zero", error.description().length() != 0);
	}

}
