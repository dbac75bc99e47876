// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext(String aContextType);

	void dispose();
}
