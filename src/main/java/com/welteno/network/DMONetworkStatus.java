/*
 * Three reachability states: unreachable, via carrier, or via Wi-Fi.
 */
package com.welteno.network;

public enum DMONetworkStatus {
	NotReachable,
	ViaCarrier,
	ViaWifi;
}
