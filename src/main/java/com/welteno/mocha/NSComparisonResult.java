package com.welteno.mocha;

/**
 * NSObject comparison result
 */
public enum NSComparisonResult
{
	/** The receiver precedes anotherObject in sort order. */
	NSOrderedAscending,
	/** The receiver and anotherObject are equivalent in sort order. */
	NSOrderedSame,
	/** The receiver follows anotherObject in sort order. */
	NSOrderedDescending
}
