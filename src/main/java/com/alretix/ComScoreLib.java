/*
 * Extension entry point whose createContext returns a new ComScoreContext on every call and
 * ignores the extension id.
 */
package com.alretix;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ComScoreLib implements FREExtension {

	@Override
	public void dispose() {

	}

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String extId) {
		return new ComScoreContext();
	}

}
