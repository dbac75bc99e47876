// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

public class FREArray extends FREObject
{
	private final FREObject[] mElements;

	private FREArray(FREObject[] aElements)
	{
		super(null);
		mElements = aElements;
	}

	/** The host's way to build an Array argument. */
	public static FREArray newArray(FREObject... aElements)
	{
		// AIR's newArray takes an element count, not the elements themselves.
		return new FREArray(aElements);
	}

	public long getLength() throws FREInvalidObjectException, FREWrongThreadException
	{
		return mElements.length;
	}

	public FREObject getObjectAt(long aIndex) throws FREInvalidObjectException, FREWrongThreadException
	{
		return mElements[(int)aIndex];
	}
}
