/*
 * Single mutable value; hasValue is false before any set and after setting null.
 */
package com.welteno.mocha.support;

/**
 * An out parameter: the callee sets the value, the caller reads it after the call.
 */
public class Out< T >
{
	private T value;

	public T getValue()
	{
		return value;
	}

	public void setValue( T value )
	{
		this.value = value;
	}

	public boolean hasValue()
	{
		return value != null;
	}
}
