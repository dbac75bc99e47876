/*
 * Finds a public method of the target's class by name through reflection and invokes it. find
 * picks the method, matching argument count and types when arguments are given. call runs the
 * method and puts any exception into the caller's Out as an NSError, and fail builds an error when
 * nothing matches. Every failure returns null, which is also what a void method returns, so only
 * the error holder tells the two apart.
 */
package com.welteno.mocha.support;

import com.welteno.mocha.NSError;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Names a public method of a target, as an Objective-C selector does, and calls it by that name.
 * Failures are reported through the error out parameter, when one is given, and give null.
 */
public class Selector
{
	private final String name;

	public Selector( String name )
	{
		this.name = name;
	}

	/**
	 * The target's public method of this name that takes the given arguments; with anyCount, the
	 * first of that name when none takes them. Null when there is none.
	 */
	private Method find( Object target, Object[] arguments, boolean anyCount )
	{
		Method found = null;
		// getMethods includes inherited public methods in no particular order, so which overload
		// of a name comes first is not fixed.
		for ( Method method : target.getClass().getMethods() )
		{
			// Bridge methods, which repeat a generic override with erased types, are skipped.
			if ( !method.getName().equals( name ) || method.isBridge() )
			{
				continue;
			}
			if ( anyCount && found == null )
			{
				found = method;
			}
			Class< ? >[] types = method.getParameterTypes();
			if ( arguments != null && types.length == arguments.length && accepts( types, arguments ) )
			{
				return method;
			}
		}
		return found;
	}

	private static boolean accepts( Class< ? >[] types, Object[] arguments )
	{
		for ( int i = 0; i < types.length; i++ )
		{
			// A null argument fits any parameter, and primitive parameters are not checked here. A
			// mismatch on a primitive parameter surfaces in Method.invoke as
			// IllegalArgumentException, which call records.
			if ( arguments[ i ] != null && !types[ i ].isPrimitive() && !types[ i ].isInstance( arguments[ i ] ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The method this selector names on the target, or null.
	 */
	public Method methodFor( Object target )
	{
		return find( target, null, true );
	}

	/**
	 * Calls the method with exactly the given arguments.
	 */
	public Object invokeWithError( Out< NSError > error, Object target, Object... arguments )
	{
		Method method = find( target, arguments, false );
		if ( method == null )
		{
			return fail( error, "No method " + name + " taking " + arguments.length + " argument(s) in " + target.getClass().getName() );
		}
		return call( error, method, target, arguments );
	}

	/**
	 * As invokeWithError, but a target without the method gives null and no error.
	 */
	public Object invokeIfRespondsToSelectorWithError( Out< NSError > error, Object target, Object... arguments )
	{
		Method method = find( target, arguments, false );
		return method == null ? null : call( error, method, target, arguments );
	}

	/**
	 * Calls the method with as many of the given arguments as it takes, in order.
	 */
	public Object invokeWithOptionalParametersWithError( Out< NSError > error, Object target, Object... arguments )
	{
		Method method = methodFor( target );
		// The method is chosen by name alone. One taking 1 parameter, called with ( x, y ), gets
		// just x; one taking 3, called with 2 arguments, fails here.
		if ( method == null || method.getParameterTypes().length > arguments.length )
		{
			return fail( error, "No method " + name + " taking at most " + arguments.length + " argument(s) in " + target.getClass().getName() );
		}
		Object[] used = new Object[ method.getParameterTypes().length ];
		System.arraycopy( arguments, 0, used, 0, used.length );
		return call( error, method, target, used );
	}

	private static Object call( Out< NSError > error, Method method, Object target, Object[] arguments )
	{
		try
		{
			return method.invoke( target, arguments );
		}
		catch ( InvocationTargetException e )
		{
			// Errors from the called method propagate. Any other exception it threw is unwrapped,
			// so the NSError describes that exception and not the reflective wrapper.
			if ( e.getCause() instanceof Error )
			{
				throw (Error) e.getCause();
			}
			if ( error != null )
			{
				error.setValue( NSError.errorWithException( (Exception) e.getCause() ) );
			}
		}
		catch ( Exception e )
		{
			if ( error != null )
			{
				error.setValue( NSError.errorWithException( e ) );
			}
		}
		return null;
	}

	private static Object fail( Out< NSError > error, String reason )
	{
		if ( error != null )
		{
			HashMap< String, Object > userInfo = new HashMap< String, Object >();
			userInfo.put( "kNSErrorLocalizedFailureReasonErrorKey", reason );
			// Code -1001 in kMochaDomain marks a failed lookup, with the reason text stored under
			// the failure reason key.
			error.setValue( NSError.errorWithDomainCodeAndUserInfo( "kMochaDomain", -1001, userInfo ) );
		}
		return null;
	}
}
