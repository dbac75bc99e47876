/*
 * Plain holder without checks: setters store references as given and getters return the same
 * objects.
 */
package com.welteno.mocha.support;

import java.util.HashMap;

/**
 * An analytics event read back from a backlog file: its method, its data (a JSON string, or the
 * app_start fields) and the tracking fields it was first sent with, its signature among them.
 */
public class BacklogRequest
{
	private String methodName;
	private Object data;
	/**
	 * Keyed by tracking field name, and null until setTrackingInfo is called. The getter returns
	 * this map itself, so edits through it change this request.
	 */
	private HashMap< String, Object > trackingInfo;

	public String getMethodName()
	{
		return methodName;
	}

	public void setMethodName( String methodName )
	{
		this.methodName = methodName;
	}

	public Object getData()
	{
		return data;
	}

	public void setData( Object data )
	{
		this.data = data;
	}

	public HashMap< String, Object > getTrackingInfo()
	{
		return trackingInfo;
	}

	public void setTrackingInfo( HashMap< String, Object > trackingInfo )
	{
		this.trackingInfo = trackingInfo;
	}
}
