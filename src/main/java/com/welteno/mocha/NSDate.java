package com.welteno.mocha;

import java.util.Date;

/**
 * Represents a 64-bit floating point number variable stored as seconds.
 * Dates represent an absolute point in time, independent of any particular
 * Calendar (or delta value such as a number of seconds or milliseconds, or
 * other unit of time, by itself without context).
 */
public class NSDate extends NSObject 
{
    /**
     * Seconds since the reference point, that is Unix time in seconds minus
     * NSTimeIntervalSince1970.
     */
    private double contents;
	/**
	 * Public and not final; changing it shifts every date created afterwards.
	 */
	public static double NSTimeIntervalSince1970 = 978307200;
	
	/**
	 * Returns a date object set to the current date and time
	 * @return Returns a date object set to the current date and time.
	 */
	public static NSDate date()
	{
		return new NSDate().init();
	}
	
	/**
	 * Returns a date object set to a given interval after the receiver
	 * @param d The time interval for the new date relative to the receiver.
	 * @return Returns a date object set to the given interval after the receiver. 
	 */
	public NSDate dateByAddingTimeInterval( float d )
	{
		// d is a float, so the offset keeps only about seven significant digits.
		return new NSDate().initWithTimeIntervalSinceDate( d, this );
	}

	/**
	 * Returns a date set to the same point in time as another given date.
	 * @param date The date to base the new date on.
	 */
	public static NSDate dateWithDate( NSDate date )
	{
		return new NSDate().init(date);
	}

	/**
	 * Returns a date object associated with a given point in time in the remote past.
	 * @return Returns a date object associated with the remote distant past. 
	 */
	public static NSDate distantPast()
	{
		return new NSDate().initWithTimeIntervalSinceReferenceDate( -Float.MAX_VALUE );
	}

	/**
	 * Returns The interval of the receiver since the current date and time.
	 * @return Returns The interval of the receiver since the current date and time.
	 */
	public double timeIntervalSinceNow()
	{
		// Negative when the receiver lies in the past.
		double date = NSDate.date().contents;
		return (double)contents - (double)date;
	}

	public final double interval()
	{
		return contents;
	}

	/**
	 * Returns YES if the receiver represents the same date and time as a given date, otherwise NO.
	 * @param date The date to compare with the receiver.
	 */
	public boolean isEqualToDate( NSDate date )
	{
		// Exact double comparison; a null date throws NullPointerException.
		return ( date.contents == contents );
	}
	
	/**
	 * Every instance starts at the current time; the factory methods then overwrite contents.
	 */
	public NSDate()
	{
		init();
	}
	
	private NSDate init()
	{
		long time = new Date().getTime();
		// Example: 978307200500 ms becomes 978307200.5 s, then 0.5 after the subtraction.
		contents = (double)time / (double)1000;
		contents -= NSTimeIntervalSince1970;
		return this;
	}

	private NSDate init(NSDate date)
	{
		contents = date.contents;
		return this;
	}

	private NSDate initWithTimeIntervalSinceDate( float d, NSDate date )
	{
		contents = date.contents + d;
		return this;
	}

	private NSDate initWithTimeIntervalSinceReferenceDate( float d )
	{
		contents = d;
		return this;
	}
	
	public String toString()
	{
		return "" + contents;
	}

	public String description()
	{
		return toString();
	}
}
