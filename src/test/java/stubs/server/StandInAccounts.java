package stubs.server;

/**
 * Test access to the stand-in's accounts: a sender number already verified, as the number wizard
 * leaves it.
 */
public final class StandInAccounts {

	private StandInAccounts() {
	}

	public static void addVerifiedNumber(ServiceStandIn server, String user, String e164) {
		synchronized (server) {
			ServiceStandIn.OwnNumber number = new ServiceStandIn.OwnNumber(e164);
			number.verified = true;
			server.accounts.get(user.toLowerCase()).numbers.add(number);
		}
	}

	public static void registerDevice(ServiceStandIn server, String e164, String deviceToken) {
		synchronized (server) {
			server.registrations.put(e164, new ServiceStandIn.Registration(e164, deviceToken, "ANDROID_GCM", System.currentTimeMillis()));
		}
	}
}
