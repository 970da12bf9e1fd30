package app.contacts2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The device's own IP address, sent to the web service as the caller's address.
 */
public final class NetworkInfo2 {
	private NetworkInfo2() {
	}

	/**
	 * The first address that is neither loopback nor link-local, or null when there is none.
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				for (InetAddress address : Collections.list(interfaces.nextElement().getInetAddresses())) {
					if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			LogHelper.logError("NetworkInfo2", "Couldn't read the network interfaces", e);
		}
		return null;
	}

	public static String getCallerIp() {
		return getLocalIpAddress();
	}
}
