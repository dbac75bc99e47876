/*
 * Runs NSDate through Android's JUnit 3 test harness, where each public method whose name starts
 * with test is one case. Every case builds its own date from the current time and checks
 * construction, shifting by an interval, equality and the two text forms. No state is shared
 * between cases, so they can run in any order.
 */
package com.welteno.mocha.test;

import android.test.AndroidTestCase;

import com.welteno.mocha.NSDate;

import junit.framework.Assert;

public class NSDateTests extends AndroidTestCase {
	/*
	 * construction and initialization
	 */
	
	public void testNSDate() throws Throwable {
		NSDate date = new NSDate();
		Assert.assertTrue("NSDate should not be null.", date != null);
		// A non-empty toString is the only sign checked that construction filled in the date.
		Assert.assertTrue("NSDate should be intialized.", date.toString().length() != 0);
	}
	
	public void testNSDateDistantPast() throws Throwable {
		// distantPast must lie before any real date, 1970 included.
		Assert.assertTrue("distantPast should be before 1970.", NSDate.distantPast().interval() < -NSDate.NSTimeIntervalSince1970);
	}
	
	public void testNSDateDateByAddingTimeInterval() throws Throwable {
		NSDate today = new NSDate();
		// The difference is compared with exact == rather than a tolerance, so adding 10.0F must
		// move interval() by exactly 10.0.
		Assert.assertTrue("dateByAddingTimeInterval should be 10.0 seconds.", 10.0D == today.dateByAddingTimeInterval(10.0F).interval() - today.interval());
	}
	
	/*
	 * Setting and getting values
	 */
	
	public void testNSDateInterval() throws Throwable {
		// Only requires some non-zero value; the exact reference point of interval() is not
		// checked.
		Assert.assertTrue("interval should not be 0.", 0.0D != new NSDate().interval());
	}
	
	public void testNSDateTimeIntervalSinceNow() throws Throwable {
		// A date ten seconds before now lies about ten seconds in the past.
		double interval = new NSDate().dateByAddingTimeInterval(-10.0F).timeIntervalSinceNow();
		// The one-second band on each side allows for time passing between building the date and
		// calling timeIntervalSinceNow; for example, -10.003 passes and -8.5 fails.
		Assert.assertTrue("timeIntervalSinceNow should be about -10.", interval < -9.0 && interval > -11.0);
	}
	
	/*
	 * Comparing dates
	 */
	
	public void testNSDateIsEqualToDateFalse() throws Throwable {
		NSDate today = new NSDate();
		// A date only ten seconds later must already compare unequal, so isEqualToDate cannot be
		// matching on a coarse unit such as the day.
		NSDate tommorrow = today.dateByAddingTimeInterval(10.0F);
		Assert.assertTrue("isEqualToDate should be false.", !today.isEqualToDate(tommorrow));
	}
	
	public void testNSDateIsEqualToDateTrue() throws Throwable {
		NSDate today = new NSDate();
		// dateWithDate built from the same instant must compare equal to its source.
		NSDate today2 = NSDate.dateWithDate(today);
		Assert.assertTrue("isEqualToDate should be true.", true == today.isEqualToDate(today2));
	}
	
	/*
	 * Accessing the date description
	 */
	
	public void testNSDateToString() throws Throwable {
		NSDate date = new NSDate();
		Assert.assertTrue("today.toString().length() should not be zero", date.toString().length() != 0);
	}
	
	public void testNSDateDescription() throws Throwable {
		NSDate date = new NSDate();
		Assert.assertTrue("today.toString().length() should not be zero", date.description().length() != 0);
	}
}
