/*
 * Pairs an int location with a length. The no-argument forms give location 0 and length 0, and the
 * shown code has no setters.
 */
package com.welteno.mocha;

public class NSRange {

	public static NSRange range() {

		return new NSRange();
	}

	public static NSRange range(int location, int length) {

		return new NSRange(location, length);
	}

	private int location;
	private int length;

	public NSRange() {
		super();

		location = 0;
		length = 0;
	}

	public NSRange(int newLocation, int newLength) {
		super();

		location = newLocation;
		length = newLength;
	}

	public int location() {
		return location;
	}

	public int length() {
		return length;
	}
}
