// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves. An object
// holds an int, a Number, a Boolean, a String, or the named properties of an ActionScript object.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject
{
	private final Object mValue;
	private final Map<String, FREObject> mProperties = new HashMap<String, FREObject>();

	protected FREObject(Object aValue)
	{
		mValue = aValue;
	}

	public static FREObject newObject(int aValue) throws FREWrongThreadException
	{
		return new FREObject(Integer.valueOf(aValue));
	}

	public static FREObject newObject(double aValue) throws FREWrongThreadException
	{
		return new FREObject(Double.valueOf(aValue));
	}

	public static FREObject newObject(boolean aValue) throws FREWrongThreadException
	{
		return new FREObject(Boolean.valueOf(aValue));
	}

	public static FREObject newObject(String aValue) throws FREWrongThreadException
	{
		return new FREObject(aValue);
	}

	/** An ActionScript object of the given class, with no properties until they are set. */
	public static FREObject newObject(String aClassName, FREObject[] aConstructorArgs) throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		// Ignores the class name and the arguments and answers a bare property holder; AIR
		// constructs an instance of the named ActionScript class with those arguments.
		return new FREObject(null);
	}

	/** The value as the given ActionScript type, or a type mismatch. */
	private <T> T as(Class<T> aType, String aTypeName) throws FRETypeMismatchException
	{
		if (!aType.isInstance(mValue))
		{
			throw new FRETypeMismatchException("not " + aTypeName + ": " + mValue);
		}
		return aType.cast(mValue);
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException, IllegalStateException
	{
		return as(Integer.class, "an int");
	}

	public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException, IllegalStateException
	{
		return as(Number.class, "a Number").doubleValue();
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException, IllegalStateException
	{
		return as(Boolean.class, "a Boolean");
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException, IllegalStateException
	{
		return as(String.class, "a String");
	}

	public FREObject getProperty(String aName) throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException, IllegalStateException
	{
		return mProperties.get(aName);
	}

	public void setProperty(String aName, FREObject aValue) throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException, IllegalStateException
	{
		mProperties.put(aName, aValue);
	}
}
