/*
 * Stand-in for the MMS library's NetworkStatus (mms.lib.core.util.NetworkStatus), written for
 * this project from its callers; not the library's code.
 */
package mms.lib.core.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection: an interface other than loopback that is up
 * and has an address.
 */
public final class NetworkStatus {

	private static final NetworkStatus instance = new NetworkStatus();

	private NetworkStatus() {
	}

	public static NetworkStatus getInstance() {
		return instance;
	}

	public boolean isConnected() {
		try {
			// null when the device has no interface at all
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements())
					return true;
			}
		} catch (SocketException e) {
			// the interfaces cannot be read: not connected
		}
		return false;
	}
}
