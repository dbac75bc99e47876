package com.elsarix.extension.notifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class NotificationsExtension implements FREExtension
{
	
	public static String ID = "com.elsarix.Notifications";
	
	
	
	/**
	 * The context.
	 * Any ActionScript calls made to the extension are passed straight through to this. 
	 * We only allow one context in an application.
	 */
	public static FREContext	context	= null;
	
	
	
	// Constructor
	//
	public NotificationsExtension()
	{
		super();
	}
	
	
	// FREExtension interface
	//
	@Override
	public void initialize() 
	{
	}
	
	
	@Override
	public FREContext createContext( String contextType ) 
	{
		// Each call replaces the static context, so events reach only the newest one.
		context = new NotificationsContext();
		return context;
	}

	
	@Override
	public void dispose() 
	{
		// Cleared so the receiver stops dispatching events.
		context = null;
	}

}
