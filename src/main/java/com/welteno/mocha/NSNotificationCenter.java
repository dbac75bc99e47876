/*
 * A process-wide registry: defaultCenter keeps records of observer, selector, name filter and
 * object filter. Posting finds the matching records under the lock, then calls them outside it, in
 * the order they were registered.
 */
package com.welteno.mocha;

import com.welteno.mocha.support.Selector;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers posted notifications to the observers registered for their name and object, on the
 * posting thread.
 */
public class NSNotificationCenter extends NSObject
{
	private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();

	private static class Observer
	{
		final Object observer;
		final Selector selector;
		final String name;
		final Object object;

		Observer( Object observer, Selector selector, String name, Object object )
		{
			this.observer = observer;
			this.selector = selector;
			this.name = name;
			this.object = object;
		}
	}

	/**
	 * Guarded by synchronized(this). Adding the same observer twice makes two records, so it is
	 * called twice for each matching post.
	 */
	private final List< Observer > observers = new ArrayList< Observer >();

	public static NSNotificationCenter defaultCenter()
	{
		return defaultCenter;
	}

	/**
	 * The selector is called with the notification. A null name or object matches any.
	 */
	public synchronized void addObserverSelectorNameAndObject( Object observer, Selector selector, String name, Object object )
	{
		observers.add( new Observer( observer, selector, name, object ) );
	}

	public void postNotification( NSNotification notification )
	{
		List< Observer > matching = new ArrayList< Observer >();
		// Matches are collected under the lock and called after it is released, so an observer may
		// add observers while a post is being delivered without deadlocking or breaking the
		// iteration.
		synchronized ( this )
		{
			for ( Observer each : observers )
			{
				// Names are compared with equals, but objects by identity: two equal but distinct
				// objects do not match.
				if ( ( each.name == null || each.name.equals( notification.name() ) ) && ( each.object == null || each.object == notification.object() ) )
				{
					matching.add( each );
				}
			}
		}
		for ( Observer each : matching )
		{
			each.selector.invokeWithOptionalParametersWithError( null, each.observer, notification );
		}
	}

	public void postNotificationNameAndObject( String name, Object object )
	{
		postNotification( NSNotification.notificationWithNameAndObject( name, object ) );
	}
}
