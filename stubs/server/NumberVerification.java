/*
 * Part of the stand-in for the app maker's web service (not the maker's code): the number
 * verification service (login cookie). A number is verified with a code that the service sends to
 * it by SMS; the account's verified numbers are its SMS sender numbers.
 */
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.ServiceStandIn.Account;
import stubs.server.ServiceStandIn.OwnNumber;

final class NumberVerification {

	/** Most verified numbers an account may have (the client's limit too). */
	static final int MAX_NUMBERS = 3;

	/** Wrong codes after which a code is void until a new one is requested. */
	static final int MAX_ATTEMPTS = 5;

	private NumberVerification() {
	}

	/** seg: the path after the base, e.g. [NumberSubmission, urn:uasaccountid:accountId, 0170...]. */
	static void handle(ServiceStandIn s, Exchange x, Account a, List<String> seg) throws IOException {
		String number = seg.size() == 3 ? Exchange.e164(seg.get(2)) : null;
		if (seg.size() < 2 || seg.size() > 3) {
			x.error(404, "NOT_FOUND");
			return;
		}
		if (seg.size() == 3 && number == null) {
			x.error(400, "PHONE_NUMBER_FORMAT");
			return;
		}
		OwnNumber own = number == null ? null : a.number(number);
		switch (x.method + " " + seg.get(0) + (number == null ? "" : " {n}")) {
		case "POST NumberSubmission {n}":
			if (!"SMS".equals(x.param("notificationType"))) {
				x.error(400, "ILLEGAL_ARGUMENT");
				return;
			}
			if (own == null) {
				if (verifiedNumbers(a).size() >= MAX_NUMBERS) {
					x.error(400, "PHONE_NUMBER_LIMIT");
					return;
				}
				own = new OwnNumber(number);
				a.numbers.add(own);
			}
			own.code = String.format("%06d", s.random.nextInt(1_000_000));
			own.attempts = 0;
			s.lastCodes.put(number, own.code);
			s.queue(new ServiceStandIn.OutgoingSms(ServiceStandIn.VERIFICATION_SENDER, number,
					String.format(ServiceStandIn.VERIFICATION_TEXT, own.code)));
			x.json(200, json(own));
			break;
		case "POST NumberVerification {n}":
			boolean right = own != null && own.code != null && own.code.equals(x.param("verifyCode"));
			if (right) {
				own.verified = true;
				own.code = null;
				if (defaultNumber(a) == null) {
					own.isDefault = true;
				}
				String other = x.param("defaultPhoneNumber");
				OwnNumber picked = other == null ? null : a.number(String.valueOf(Exchange.e164(other)));
				if (picked != null && picked.verified) {
					makeDefault(a, picked);
				}
			} else if (own != null && own.code != null && ++own.attempts >= MAX_ATTEMPTS) {
				own.code = null;
			}
			x.json(200, Json.object("verification", right));
			break;
		case "GET NumberVerified":
			List<Object> list = new ArrayList<>();
			for (OwnNumber n : a.numbers) {
				list.add(json(n));
			}
			x.json(200, Json.object("numberList", list));
			break;
		case "GET NumberVerified {n}":
			if (own == null || !own.verified) {
				x.error(404, "PHONE_NUMBER_NOT_FOUND");
			} else {
				x.json(200, json(own));
			}
			break;
		case "DELETE NumberVerified {n}":
			// Deleting a number the account doesn't hold succeeds: the app deletes a number before it submits it.
			if (own == null) {
				x.send(200, null, null);
				return;
			}
			a.numbers.remove(own);
			if (own.isDefault && !verifiedNumbers(a).isEmpty()) {
				verifiedNumbers(a).get(0).isDefault = true;
			}
			x.send(200, null, null);
			break;
		case "POST NumberVerified":
			String wanted = Exchange.e164(x.param("defaultPhoneNumber"));
			OwnNumber chosen = wanted == null ? null : a.number(wanted);
			if (chosen == null || !chosen.verified) {
				x.error(404, "PHONE_NUMBER_NOT_FOUND");
			} else {
				makeDefault(a, chosen);
				x.send(200, null, null);
			}
			break;
		default:
			x.error(404, "NOT_FOUND");
		}
	}

	private static Map<String, Object> json(OwnNumber n) {
		return Json.object("number", n.number, "numberVerifyState", n.verified ? "VERIFIED" : "PENDING",
				"defaultNumber", n.isDefault);
	}

	private static List<OwnNumber> verifiedNumbers(Account a) {
		List<OwnNumber> result = new ArrayList<>();
		for (OwnNumber n : a.numbers) {
			if (n.verified) {
				result.add(n);
			}
		}
		return result;
	}

	private static OwnNumber defaultNumber(Account a) {
		for (OwnNumber n : a.numbers) {
			if (n.isDefault) {
				return n;
			}
		}
		return null;
	}

	private static void makeDefault(Account a, OwnNumber chosen) {
		for (OwnNumber n : a.numbers) {
			n.isDefault = n == chosen;
		}
	}
}
