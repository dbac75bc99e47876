/*
 * Static helpers modelled on Foundation calls: a sort that compares by calling a named method, %@
 * substitution, joining with a separator, and string-to-NSData encoding. The methods share no
 * state.
 */
package com.welteno.mocha;

import com.welteno.mocha.support.Selector;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * Foundation string and array helpers that Java lacks under these names.
 */
public class Utilities
{
	/**
	 * Sorts the strings with the selector as comparison: "compareTo" calls a.compareTo( b ).
	 */
	public static String[] sortedArrayUsingSelector( Collection< String > strings, final Selector comparison )
	{
		// Sorting works on a separate array, so the caller's collection is never reordered.
		String[] sorted = strings.toArray( new String[ 0 ] );
		Arrays.sort( sorted, new Comparator< String >()
		{
			@Override
			public int compare( String a, String b )
			{
				// The varargs split into no error holder, target a and argument b, so "compareTo"
				// runs a.compareTo( b ). A failed call gives null, and unboxing that null throws
				// NullPointerException out of the sort.
				return (Integer) comparison.invokeWithError( null, a, b );
			}
		} );
		return sorted;
	}

	/**
	 * Replaces each %@ in the format with the next argument's text.
	 */
	public static String stringWithFormat( String format, Object... arguments )
	{
		StringBuilder result = new StringBuilder();
		int from = 0;
		for ( Object argument : arguments )
		{
			int at = format.indexOf( "%@", from );
			if ( at < 0 )
			{
				// With more arguments than %@ markers, the extra arguments are dropped. With
				// fewer, the remaining markers stay as text: "a%@b%@" with ( "x" ) gives "axb%@".
				break;
			}
			result.append( format, from, at ).append( String.valueOf( argument ) );
			from = at + 2;
		}
		return result.append( format.substring( from ) ).toString();
	}

	/**
	 * Joins the strings with the separator between them, leaving out null ones.
	 */
	public static String concatString( String[] strings, String separator )
	{
		StringBuilder result = new StringBuilder();
		for ( String string : strings )
		{
			if ( string != null )
			{
				// The check is on the text built so far, so leading empty strings add no
				// separator. With ",", { "", "a" } gives "a", but { "a", "", "b" } gives "a,,b".
				if ( result.length() > 0 )
				{
					result.append( separator );
				}
				result.append( string );
			}
		}
		return result.toString();
	}

	/**
	 * The string's bytes as data; encoding 0 is UTF-8.
	 */
	public static NSData dataUsingEncoding( String string, int encoding )
	{
		try
		{
			return NSData.dataWithBytesNoCopy( string.getBytes( "UTF-8" ) );
		}
		catch ( UnsupportedEncodingException e )
		{
			// Every Java platform must support UTF-8, so this branch only satisfies the checked
			// exception.
			throw new IllegalStateException( e );
		}
	}
}
