/*
 * Part of the stand-in for the app maker's web service (not the maker's code): the SMS submission
 * service with HTTP Basic authentication per request. The account is unpaid: it may send its free
 * SMS of the month, beyond them a send fails for want of a valid payment.
 */
package stubs.server;

import java.io.IOException;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.ServiceStandIn.Account;
import stubs.server.ServiceStandIn.OwnNumber;
import stubs.server.ServiceStandIn.SentSms;

final class SmsSubmission {

	private SmsSubmission() {
	}

	/** The account the Basic credentials name, or null if there are none or they are wrong. */
	static Account account(ServiceStandIn s, Exchange x) {
		String[] credentials = x.basicCredentials();
		Account a = credentials == null ? null : s.accounts.get(credentials[0].toLowerCase());
		return a != null && a.password.equals(credentials[1]) ? a : null;
	}

	static void handle(ServiceStandIn s, Exchange x, String endpoint) throws IOException {
		Account a = account(s, x);
		if (a == null) {
			x.forbidden();
		} else if (endpoint.equals("Authentication")) {
			x.send(200, null, null);
		} else if (endpoint.equals("SmsSubmission")) {
			submit(s, x, a);
		} else if (endpoint.equals("SmsCapabilities")) {
			Map<String, Object> values = capabilities(s, a);
			String attr = x.param("attr");
			if (attr != null) {
				values.keySet().retainAll(List.of(attr));
			}
			x.keyValues(values);
		} else if (endpoint.equals("SmsTarif")) {
			List<String> destinations = destinations(x);
			if (destinations != null) {
				String parts = x.param("numSmsPart");
				int count = (parts == null ? 1 : Integer.parseInt(parts)) * Math.max(1, destinations.size());
				int free = Math.min(count, available(s, a));
				x.keyValues(Json.object("NUM_SMS", count, "FREE_SMS", free, "PAY_SMS", count - free, "PRICE_WEBCENT", 0));
			}
		} else {
			x.keyValues(Json.object("PAYMENT_DEFINED", false, "MAX_WEBCENT", 0, "AVAILABLE_WEBCENT", 0,
					"MAX_MONTH_FREE_SMS", s.freeQuota, "AVAILABLE_FREE_SMS", available(s, a)));
		}
	}

	/**
	 * POST SmsSubmission?messageType=SMS&amp;sourceNumber=..&amp;destinationNumber=..: the body is
	 * the text. The source must be a verified number of the account; each part to each recipient
	 * takes one free SMS of the month.
	 */
	private static void submit(ServiceStandIn s, Exchange x, Account a) throws IOException {
		List<String> destinations = destinations(x);
		String source = x.param("sourceNumber");
		if (destinations == null) {
			return;
		}
		if (!x.method.equals("POST") || !"SMS".equals(x.param("messageType")) || destinations.isEmpty()) {
			x.error(400, "ILLEGAL_ARGUMENT");
			return;
		}
		if (source != null && !source.isEmpty()) {
			source = Exchange.e164(source);
			OwnNumber own = source == null ? null : a.number(source);
			if (source == null) {
				x.error(400, "PHONE_NUMBER_FORMAT");
				return;
			} else if (own == null || !own.verified) {
				x.error(400, "ILLEGAL_ARGUMENT");
				return;
			}
		}
		String text = x.body();
		int parts = text.length() <= 160 ? 1 : (text.length() + 152) / 153;
		if (parts * destinations.size() > available(s, a)) {
			x.error(400, "BILLING_ACCOUNT_NO_VALID_PAYMENT_DEFINED");
			return;
		}
		String sendDate = x.param("sendDate");
		a.sent.add(new SentSms(s.nextId++, a.user, source, destinations, text,
				sendDate == null ? null : Long.valueOf(sendDate), System.currentTimeMillis(), parts,
				x.param("clientType")));
		x.send(200, null, null);
	}

	/** The destinationNumber fields in E.164; null after answering PHONE_NUMBER_FORMAT. */
	private static List<String> destinations(Exchange x) throws IOException {
		List<String> result = new ArrayList<>();
		for (String number : x.params("destinationNumber")) {
			String e164 = Exchange.e164(number);
			if (e164 == null) {
				x.error(400, "PHONE_NUMBER_FORMAT");
				return null;
			}
			result.add(e164);
		}
		return result;
	}

	static Map<String, Object> capabilities(ServiceStandIn s, Account a) {
		int available = available(s, a);
		return Json.object("MAX_WEBCENT", 0, "MAX_MONTH_FREE_SMS", s.freeQuota, "LIMIT_MONTH_AUTO_SMS", 0,
				"MONTH_AUTO_SMS", 0, "MONTH_FREE_SMS", s.freeQuota - available, "MONTH_PAY_SMS", 0,
				"AVAILABLE_FREE_SMS", available, "USER_TYPE", ServiceStandIn.USER_TYPE);
	}

	/** Free SMS left this month: the quota less the parts sent to each recipient. */
	static int available(ServiceStandIn s, Account a) {
		int used = 0;
		YearMonth now = YearMonth.now();
		for (SentSms sms : a.sent) {
			if (YearMonth.from(Instant.ofEpochMilli(sms.createdAt()).atZone(ZoneId.systemDefault())).equals(now)) {
				used += sms.parts() * sms.destinations().size();
			}
		}
		return Math.max(0, s.freeQuota - used);
	}
}
