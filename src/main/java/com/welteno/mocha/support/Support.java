/*
 * Static holder for the application Context. getContext returns null until setContext runs, and
 * UIDevice reads it from here.
 */
package com.welteno.mocha.support;

import android.content.Context;

/**
 * Holds the application Context that the library works in: settings, files and system services.
 */
public class Support
{
	private static Context context;

	public static Context getContext()
	{
		return context;
	}

	public static void setContext( Context applicationContext )
	{
		context = applicationContext;
	}
}
