/*
 * Wraps android.util.Base64: encode returns one unbroken line (NO_WRAP), and decode uses the
 * DEFAULT flags.
 */
package com.welteno.mocha.support;

import android.util.Base64;

/**
 * Base64 without line breaks; decoding skips the white space that plist data elements carry.
 */
public class Base64Coder
{
	public static char[] encode( byte[] bytes )
	{
		return Base64.encodeToString( bytes, Base64.NO_WRAP ).toCharArray();
	}

	public static byte[] decode( String text )
	{
		return Base64.decode( text, Base64.DEFAULT );
	}
}
