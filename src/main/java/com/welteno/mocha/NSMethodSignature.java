/*
 * Wraps a reflected Method and counts its parameters plus two slots for self and _cmd.
 */
package com.welteno.mocha;

import java.lang.reflect.Method;

public class NSMethodSignature
{
	private final Method method;

	public NSMethodSignature( Method method )
	{
		this.method = method;
	}

	public int numberOfArguments()
	{
		return method.getParameterTypes().length + 2;
	}
}
