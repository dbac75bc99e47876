/*
 * An abstract base that hands the subclass name string straight to GalleryBrowseFunction and adds
 * nothing of its own.
 */
package com.solderel.imagefilter;

import com.solderel.gallerybrowse.GalleryBrowseFunction;

/**
 * The image filter functions share the gallery browse base: call() logs the arguments and turns
 * any exception into a log entry and a null result.
 */
public abstract class ImageFilterFunction extends GalleryBrowseFunction
{
	public ImageFilterFunction(String aSubClass)
	{
		super(aSubClass);
	}
}
