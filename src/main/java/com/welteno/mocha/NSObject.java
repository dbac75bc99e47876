/*
 * The base every mocha class extends: it gives a log prefix from the class name, and static
 * helpers that look up or call a Selector on a target.
 */
package com.welteno.mocha;

import com.welteno.mocha.support.Selector;

/**
 * Base of the mocha classes: a log prefix and the selector helpers of Objective-C's NSObject.
 */
public class NSObject
{
	public String getLogPrefix()
	{
		// A DMOAnalytics instance, for example, logs under "DMOAnalytics".
		return getClass().getSimpleName();
	}

	/**
	 * The signature of the target's public method that the selector names, or null when the target
	 * has no such method.
	 */
	public static NSMethodSignature methodSignatureForSelector( Object target, Selector selector )
	{
		return selector.methodFor( target ) == null ? null : new NSMethodSignature( selector.methodFor( target ) );
	}

	/**
	 * Calls the selector on the target with object as its argument, or with none when the method
	 * takes none.
	 */
	public static Object performSelectorWithObject( Object target, Selector selector, Object object )
	{
		return selector.invokeWithOptionalParametersWithError( null, target, object );
	}
}
