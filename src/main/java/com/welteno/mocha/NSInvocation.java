/*
 * Records a target, a selector and positional arguments, then hands them to the Selector to
 * perform the call. Argument indices follow the signature's numbering, where 0 and 1 are reserved
 * for self and _cmd, so caller arguments start at index 2 and are stored from array slot 0.
 */
package com.welteno.mocha;

import com.welteno.mocha.support.Out;
import com.welteno.mocha.support.Selector;

import java.util.HashMap;

public class NSInvocation extends NSObject
{
	private final Object[] arguments;
	private final NSMethodSignature signature;
	private Selector method;
	private Object target;
	
	public static NSInvocation invocationWithMethodSignature( NSMethodSignature signature )
	{
		return new NSInvocation( signature );
	}

	private NSInvocation( NSMethodSignature signature )
	{
		this.signature = signature;
		// for args, subtract 2 for target and selector
		arguments = new Object[ signature.numberOfArguments() - 2 ];
	}

	public NSMethodSignature methodSignature()
	{
		return signature;
	}

	public Object target()
	{
		return target;
	}

	public void setTarget( Object target )
	{
		this.target = target;
	}

	public void setSelector( Selector method )
	{
		this.method = method;
	}

	public final Selector selector()
	{
		return method;
	}

	public NSError setArgumentAtIndex( Object argument, int index )
	{
		// 0 : self
		// 1 : _cmd
		if ( index < 2 )
		{
			HashMap< String, Object > userInfo = new HashMap< String, Object >();
			userInfo.put( "kNSErrorLocalizedFailureReasonErrorKey", "The index is wrong. 0 is self, 1 is _cmd, neither of which we support." );
			return NSError.errorWithDomainCodeAndUserInfo( "kMochaDomain", -1000, userInfo );
		}
		
		int offset = index - 2;
		// For example, a signature for a one-parameter method gives one slot, so index 2 maps to
		// slot 0 and index 3 is rejected here with code -1000.
		if ( offset >= arguments.length )
		{
			HashMap< String, Object > userInfo = new HashMap< String, Object >();
			userInfo.put( "kNSErrorLocalizedFailureReasonErrorKey", "" + ( offset + 2 ) + " is an illegal argument number." );
			return NSError.errorWithDomainCodeAndUserInfo( "kMochaDomain", -1000, userInfo );
		}
		
		arguments[ offset ] = argument;
		return null;
	}

	public Object argumentAtIndex( int index )
	{
		int offset = index - 2;
		if (offset < 0 || offset >= arguments.length)
		{
			// An out-of-range index, including 0 and 1, yields an NSError as the returned Object
			// rather than throwing.
			HashMap< String, Object > userInfo = new HashMap< String, Object >();
			userInfo.put( "kNSErrorLocalizedFailureReasonErrorKey", "" + ( offset + 2 ) + " is an illegal argument number." );
			return NSError.errorWithDomainCodeAndUserInfo( "kMochaDomain", -1000, userInfo );
		}
		return arguments[offset];
	}

	public Object invokeIfRespondsToSelectorWithError( Out< NSError > error )
	{
		// Both invoke methods need setSelector called first, since method is dereferenced
		// directly; the live arguments array is passed along.
		return method.invokeIfRespondsToSelectorWithError( error, target, arguments );
	}

	public Object invokeWithError( Out< NSError > error )
	{
		return method.invokeWithError( error, target, arguments );
	}
}
