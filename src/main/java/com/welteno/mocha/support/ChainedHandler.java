/*
 * Lets SAX handlers pass the reader's events down and back up. A child built from a parent shares
 * the parent's XMLReader. The child installs itself with startHandlingEvents and restores the
 * parent with stopHandlingEvents when its element ends.
 */
package com.welteno.mocha.support;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that can take over the reader's events from its parent handler, for one nested
 * element, and hand them back when that element ends.
 */
public class ChainedHandler extends DefaultHandler
{
	protected final ChainedHandler mParent;
	protected final XMLReader mReader;

	/**
	 * The first handler of a parse, on the reader that delivers the events.
	 */
	public ChainedHandler( XMLReader reader )
	{
		mParent = null;
		mReader = reader;
	}

	/**
	 * A handler for an element nested in what parent handles.
	 */
	public ChainedHandler( ChainedHandler parent )
	{
		mParent = parent;
		mReader = parent.mReader;
	}

	/**
	 * From now on the reader's events come here.
	 */
	public void startHandlingEvents()
	{
		mReader.setContentHandler( this );
	}

	/**
	 * The reader's events go back to the parent handler.
	 */
	public void stopHandlingEvents()
	{
		// The root handler has no parent, so stopping it leaves it installed.
		if ( mParent != null )
		{
			mReader.setContentHandler( mParent );
		}
	}
}
