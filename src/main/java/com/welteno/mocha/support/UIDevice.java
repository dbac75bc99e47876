/*
 * Shared device object that reports connectivity using the Context held by Support, which must be
 * set first.
 */
package com.welteno.mocha.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welteno.mocha.NSObject;
import com.welteno.network.DMONetworkStatus;

/**
 * The device the library runs on.
 */
public class UIDevice extends NSObject
{
	public static final UIDevice currentDevice = new UIDevice();

	/**
	 * How the device reaches the network now, from the ConnectivityManager.
	 */
	public DMONetworkStatus internetConnectionStatus()
	{
		ConnectivityManager manager = (ConnectivityManager) Support.getContext().getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo network = manager.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as unreachable. Any connected type
		// other than Wi-Fi, Ethernet included, counts as carrier.
		if ( network == null || !network.isConnected() )
		{
			return DMONetworkStatus.NotReachable;
		}
		return network.getType() == ConnectivityManager.TYPE_WIFI ? DMONetworkStatus.ViaWifi : DMONetworkStatus.ViaCarrier;
	}
}
