/*
 * Gives the first non-loopback host address, scanning interfaces and their addresses in
 * enumeration order.
 */
package com.garnodor.tms;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {

	// 本机第一个非回环地址, useIPv4 为 true 时只取IPv4地址
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// With useIPv4 false, any address that is not an Inet4Address matches.
					if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {

		}
		// Reached when nothing matches or enumeration throws.
		return "";
	}

}
