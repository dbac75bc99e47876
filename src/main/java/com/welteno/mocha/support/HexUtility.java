/*
 * Formats bytes as two lower-case hex digits each, starting at offset.
 */
package com.welteno.mocha.support;

/**
 * Bytes as lower-case hex, two digits a byte.
 */
public class HexUtility
{
	public static String toHexString( byte[] bytes )
	{
		return toHexString( bytes, 0, bytes.length );
	}

	public static String toHexString( byte[] bytes, int offset, int length )
	{
		StringBuilder hex = new StringBuilder( length * 2 );
		for ( int i = offset; i < offset + length; i++ )
		{
			// The mask drops the sign bits that >> carries down from a negative byte. For -1
			// (0xFF) both nibbles are 15, giving "ff".
			hex.append( Character.forDigit( ( bytes[ i ] >> 4 ) & 0xF, 16 ) ).append( Character.forDigit( bytes[ i ] & 0xF, 16 ) );
		}
		return hex.toString();
	}
}
