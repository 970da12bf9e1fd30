/*
 * Part of the stand-in for the app maker's web service (not the maker's code): free messages
 * between app users (create, fetch new, fetch one, confirm retrieval), the blacklist per owner
 * number and the device registrations for push (login cookie). Pushes go to the host's queue.
 */
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.ServiceStandIn.BlacklistEntry;
import stubs.server.ServiceStandIn.Message;
import stubs.server.ServiceStandIn.Push;
import stubs.server.ServiceStandIn.Registration;
import stubs.server.ServiceStandIn.StateChange;

final class FreeMessages {

	private FreeMessages() {
	}

	/**
	 * POST {SmsSubmissionService}rest/xms/1.0/XmsSubmission: a JSON message to one or more numbers.
	 * Answers the accepted copies in xmsList; refused recipients (bad number, sender blacklisted
	 * by them) are named in submissionErrorList under MULTIPLE_STATUS_CODES.
	 */
	@SuppressWarnings("unchecked")
	static void create(ServiceStandIn s, Exchange x) throws IOException {
		Object parsed = Json.parse(x.body());
		if (!(parsed instanceof Map)) {
			throw new IllegalArgumentException("no message");
		}
		Map<String, Object> json = (Map<String, Object>) parsed;
		if (json.get("xms") instanceof Map) {
			json = (Map<String, Object>) json.get("xms");
		}
		String sender = Exchange.e164(string(json.get("sourcePhoneNumber")));
		Object destinations = json.get("destinationPhoneNumbers");
		if (sender == null) {
			x.error(400, "PHONE_NUMBER_FORMAT");
			return;
		}
		if (!(destinations instanceof List) || ((List<?>) destinations).isEmpty()) {
			throw new IllegalArgumentException("no destinations");
		}
		String sendDate = x.param("sendDate");
		Message m = new Message();
		m.id = s.nextId++;
		m.sender = sender;
		m.recipients = new ArrayList<>();
		m.text = json.get("text") == null ? "" : string(json.get("text"));
		m.attachment = json.get("attachment");
		m.created = System.currentTimeMillis();
		m.sendDate = sendDate == null ? null : Long.valueOf(sendDate);
		List<Object> errors = new ArrayList<>();
		for (Object destination : (List<?>) destinations) {
			String recipient = Exchange.e164(string(destination));
			String error = recipient == null ? "PHONE_NUMBER_FORMAT" : blocked(s, recipient, sender) ? "PHONE_NUMBER_BLOCKED" : null;
			if (error != null) {
				errors.add(Json.object("destinationPhoneNumber", string(destination), "X-UI-Enhanced-Status", error));
			} else if (!m.recipients.contains(recipient)) {
				m.recipients.add(recipient);
				m.states.put(recipient, s.registrations.containsKey(recipient) ? "PUSHED" : "PUSH_RECEIVER_NOT_FOUND");
				m.modified.put(recipient, m.created);
			}
		}
		String base = x.origin() + Router.FREE_MESSAGE_BASE;
		List<Object> accepted = new ArrayList<>();
		for (String recipient : m.recipients) {
			accepted.add(view(m, base, sender, List.of(recipient), m.states.get(recipient), m.created));
		}
		if (!m.recipients.isEmpty()) {
			s.messages.add(m);
			for (String recipient : m.sendDate != null && m.sendDate > m.created ? List.<String>of() : m.recipients) {
				Set<String> senders = new HashSet<>();
				List<Message> fresh = newMessages(s, recipient);
				fresh.forEach(f -> senders.add(f.sender));
				push(s, recipient, Json.object("collapse_key", "FreeMessage.newMessages", "unfetchedMessages",
						fresh.size(), "numberOfDistinctSender", senders.size(), "recentSenderID", sender));
			}
		}
		if (errors.isEmpty()) {
			x.json(200, Json.object("xmsList", accepted));
		} else if (accepted.isEmpty() && errors.size() == 1) {
			x.error(400, (String) ((Map<String, Object>) errors.get(0)).get("X-UI-Enhanced-Status"));
		} else {
			x.http.getResponseHeaders().set("X-UI-Enhanced-Status", "MULTIPLE_STATUS_CODES");
			x.json(400, Json.object("xmsList", accepted, "submissionErrorList", errors));
		}
	}

	/** seg: the path after the base, e.g. [0170..., MessageFetch]. */
	static void handle(ServiceStandIn s, Exchange x, List<String> seg) throws IOException {
		if (seg.size() == 1 && seg.get(0).equals("DeviceRegistration") && x.method.equals("POST")) {
			List<Object> registered = new ArrayList<>();
			for (String number : x.params("phonenumber")) {
				String e164 = Exchange.e164(number);
				if (e164 != null && s.registrations.containsKey(e164)) {
					registered.add(Json.object("phoneNumber", e164, "registered", true));
				}
			}
			x.json(200, Json.object("registration", registered));
			return;
		}
		if (seg.size() < 2 || seg.size() > 3) {
			x.error(404, "NOT_FOUND");
			return;
		}
		String owner = Exchange.e164(seg.get(0));
		if (owner == null) {
			x.error(400, "PHONE_NUMBER_FORMAT");
			return;
		}
		String base = x.origin() + Router.FREE_MESSAGE_BASE;
		String what = seg.get(1).matches("\\d+") ? "{id}" : seg.get(1);
		switch (x.method + " " + what + (seg.size() == 3 ? " {id}" : "")) {
		case "GET MessageFetch":
			fetch(s, x, owner, base);
			break;
		case "POST MessageConfirmation":
			List<Long> ids = new ArrayList<>();
			for (String uri : x.params("xmsURI")) {
				ids.add(Long.valueOf(uri.substring(uri.lastIndexOf('/') + 1)));
			}
			confirm(s, x, owner, ids);
			break;
		case "POST {id}":
			confirm(s, x, owner, List.of(Long.valueOf(seg.get(1))));
			break;
		case "GET {id}":
			Message m = find(s, Long.parseLong(seg.get(1)));
			if (m != null && m.recipients.contains(owner) && due(m)) {
				x.json(200, view(m, base, owner, m.recipients, m.states.get(owner), m.modified.get(owner)));
			} else if (m != null && m.sender.equals(owner)) {
				boolean all = !m.states.containsValue("PUSHED") && !m.states.containsValue("PUSH_RECEIVER_NOT_FOUND");
				String state = all ? "RETRIEVED" : m.states.containsValue("RETRIEVED") ? "PARTIALLY_RETRIEVED" : "PUSHED";
				x.json(200, view(m, base, owner, m.recipients, state, m.created));
			} else {
				x.error(404, "MESSAGE_NOT_FOUND");
			}
			break;
		case "GET Blacklist":
			x.json(200, Json.object("entries", entries(s.blacklists.getOrDefault(owner, List.of()), base, owner)));
			break;
		case "POST Blacklist":
			List<String> numbers = new ArrayList<>();
			for (String number : x.params("blacklistedPhonenumber")) {
				numbers.add(Exchange.e164(number));
			}
			if (numbers.isEmpty()) {
				x.error(400, "ILLEGAL_ARGUMENT");
			} else if (numbers.contains(null)) {
				x.error(400, "PHONE_NUMBER_FORMAT");
			} else {
				List<BlacklistEntry> added = new ArrayList<>();
				List<BlacklistEntry> list = s.blacklists.computeIfAbsent(owner, k -> new ArrayList<>());
				for (String number : numbers) {
					if (!blocked(s, owner, number)) {
						BlacklistEntry entry = new BlacklistEntry(s.nextId++, number);
						list.add(entry);
						added.add(entry);
					}
				}
				x.json(200, Json.object("entries", entries(added, base, owner)));
			}
			break;
		case "DELETE Blacklist {id}":
			long id = Long.parseLong(seg.get(2));
			if (s.blacklists.getOrDefault(owner, new ArrayList<>()).removeIf(e -> e.id() == id)) {
				x.send(200, null, null);
			} else {
				x.error(404, "NOT_FOUND");
			}
			break;
		case "POST DeviceRegistration":
			String token = x.param("deviceToken");
			if (token == null || token.isEmpty()) {
				x.error(400, "INVALID_REGISTRATION");
				return;
			}
			String provider = x.param("pushProvider");
			s.registrations.put(owner, new Registration(owner, token, provider == null ? "ANDROID_GCM" : provider,
					System.currentTimeMillis()));
			x.json(200, Json.object("registration", List.of(Json.object("phoneNumber", owner, "registered", true))));
			break;
		case "DELETE DeviceRegistration":
			s.registrations.remove(owner);
			x.send(200, null, null);
			break;
		case "GET DeviceRegistration":
			if (s.registrations.containsKey(owner)) {
				x.json(200, Json.object("registration", List.of(Json.object("phoneNumber", owner, "registered", true))));
			} else {
				x.error(404, "PHONE_NUMBER_NOT_FOUND");
			}
			break;
		default:
			x.error(404, "NOT_FOUND");
		}
	}

	/** GET {o}/MessageFetch?!offset=..&amp;!amount=..: the owner's new messages and unconfirmed states, paged. */
	private static void fetch(ServiceStandIn s, Exchange x, String owner, String base) throws IOException {
		String offsetParam = x.param("!offset");
		String amountParam = x.param("!amount");
		int offset = offsetParam == null ? 0 : Integer.parseInt(offsetParam);
		int amount = amountParam == null ? 50 : Integer.parseInt(amountParam);
		List<Message> fresh = newMessages(s, owner);
		List<StateChange> changes = s.stateChanges.getOrDefault(owner, List.of());
		List<Object> messages = new ArrayList<>();
		for (Message m : fresh.subList(Math.min(offset, fresh.size()), Math.min(offset + amount, fresh.size()))) {
			messages.add(view(m, base, owner, m.recipients, m.states.get(owner), m.modified.get(owner)));
		}
		List<Object> states = new ArrayList<>();
		for (StateChange c : changes.subList(Math.min(offset, changes.size()), Math.min(offset + amount, changes.size()))) {
			states.add(Json.object("xmsURI", base + owner + "/" + c.messageId(), "deliveryState", c.state(),
					"lastModified", Exchange.date(c.time()), "destinationPhoneNumbers", List.of(c.recipient())));
		}
		x.json(200, Json.object("totalMessageCount", fresh.size(), "newStatesCount", changes.size(), "xmsList", messages,
				"xmsStateList", states));
	}

	/**
	 * deliveryState=RETRIEVED: the owner has fetched these messages (the sender gets the state
	 * change); DELIVERY_STATE_RETRIEVED: the owner, as sender, has fetched these state changes.
	 */
	private static void confirm(ServiceStandIn s, Exchange x, String owner, List<Long> ids) throws IOException {
		String state = x.param("deliveryState");
		List<Message> found = new ArrayList<>();
		for (long id : ids) {
			Message m = find(s, id);
			if (m == null || !(m.recipients.contains(owner) || m.sender.equals(owner))) {
				x.error(404, "MESSAGE_NOT_FOUND");
				return;
			}
			found.add(m);
		}
		if (!"RETRIEVED".equals(state) && !"DELIVERY_STATE_RETRIEVED".equals(state)) {
			x.error(400, "ILLEGAL_ARGUMENT");
			return;
		}
		for (Message m : found) {
			if (state.equals("DELIVERY_STATE_RETRIEVED")) {
				s.stateChanges.getOrDefault(owner, new ArrayList<>()).removeIf(c -> c.messageId() == m.id);
			} else if (m.recipients.contains(owner) && !"RETRIEVED".equals(m.states.get(owner))) {
				long now = System.currentTimeMillis();
				m.states.put(owner, "RETRIEVED");
				m.modified.put(owner, now);
				List<StateChange> changes = s.stateChanges.computeIfAbsent(m.sender, k -> new ArrayList<>());
				changes.add(new StateChange(m.id, owner, "RETRIEVED", now));
				push(s, m.sender, Json.object("collapse_key", "FreeMessage.deliveredMessages", "deliveredMessages",
						changes.size(), "recentMessageID", m.id, "recentReceiverID", owner));
			}
		}
		x.send(200, null, null);
	}

	/** A message as the client reads it; its URI is under the number of the one who reads it. */
	private static Map<String, Object> view(Message m, String base, String owner, List<String> destinations, String state,
			long modified) {
		Map<String, Object> json = Json.object("xmsURI", base + owner + "/" + m.id, "sourcePhoneNumber", m.sender,
				"destinationPhoneNumbers", destinations, "text", m.text, "creationDate", Exchange.date(m.created),
				"deliveryState", state, "lastModified", Exchange.date(modified));
		if (m.attachment != null) {
			json.put("attachment", m.attachment);
		}
		return json;
	}

	private static List<Object> entries(List<BlacklistEntry> list, String base, String owner) {
		List<Object> result = new ArrayList<>();
		for (BlacklistEntry e : list) {
			result.add(Json.object("blacklistedPhoneNumber", e.number(), "blacklistEntryURI",
					base + owner + "/Blacklist/" + e.id()));
		}
		return result;
	}

	/** Messages to the owner, due and not yet retrieved by it. */
	private static List<Message> newMessages(ServiceStandIn s, String owner) {
		List<Message> result = new ArrayList<>();
		for (Message m : s.messages) {
			if (m.recipients.contains(owner) && due(m) && !"RETRIEVED".equals(m.states.get(owner))) {
				result.add(m);
			}
		}
		return result;
	}

	private static String string(Object value) {
		return value == null ? null : value.toString();
	}

	private static boolean due(Message m) {
		return m.sendDate == null || m.sendDate <= System.currentTimeMillis();
	}

	private static Message find(ServiceStandIn s, long id) {
		for (Message m : s.messages) {
			if (m.id == id) {
				return m;
			}
		}
		return null;
	}

	/** Whether the owner has blacklisted the number. */
	private static boolean blocked(ServiceStandIn s, String owner, String number) {
		for (BlacklistEntry e : s.blacklists.getOrDefault(owner, List.of())) {
			if (e.number().equals(number)) {
				return true;
			}
		}
		return false;
	}

	/** Queues a push for the number's registered device, if it has one. */
	private static void push(ServiceStandIn s, String phone, Map<String, Object> data) {
		Registration r = s.registrations.get(phone);
		if (r != null) {
			Map<String, String> strings = new LinkedHashMap<>();
			data.forEach((k, v) -> strings.put(k, String.valueOf(v)));
			s.queue(new Push(phone, r.deviceToken(), strings));
		}
	}
}
