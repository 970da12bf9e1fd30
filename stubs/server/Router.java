/*
 * Part of the stand-in for the app maker's web service (not the maker's code): routes each request
 * to its endpoint and serves the sign-in (login token, token login, service discovery), the update
 * document and the statistics log. One server holds all services; discovery names their bases.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubs.server.ServiceStandIn.Account;

final class Router implements HttpHandler {

	static final String UPDATE_PATH = "/update.json";
	static final String DISCOVER_PATH = "/discover/";
	/** Base paths of the discovered services. */
	static final String SMS_BASE = "/sms/";
	static final String FREE_MESSAGE_BASE = "/fm/";
	static final String NUMBER_BASE = "/nvs/";

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'",
			Locale.US).withZone(ZoneOffset.UTC);

	private static final List<String> SMS_ENDPOINTS = List.of("Authentication", "SmsSubmission", "SmsCapabilities",
			"SmsTarif", "SmsAccountCapabilities");

	private final ServiceStandIn standIn;

	Router(ServiceStandIn standIn) {
		this.standIn = standIn;
	}

	@Override
	public void handle(HttpExchange http) throws IOException {
		Exchange x = new Exchange(http);
		try {
			synchronized (standIn) {
				route(x);
			}
		} catch (IllegalArgumentException e) {
			x.error(400, "ILLEGAL_ARGUMENT");
		} catch (RuntimeException e) {
			e.printStackTrace();
			x.error(500, "INTERNAL_SERVER_ERROR");
		} finally {
			http.close();
		}
		standIn.deliver();
	}

	private void route(Exchange x) throws IOException {
		List<String> seg = x.segments;
		String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
		if (last.equals("Logintoken")) {
			loginToken(x);
		} else if (last.equals("tokenlogin")) {
			tokenLogin(x);
		} else if (x.path.endsWith(".json")) {
			update(x);
		} else if (x.query.containsKey("od_brand")) {
			statistic(x);
		} else if (x.path.endsWith("/rest/xms/1.0/XmsSubmission")) {
			if (session(x) != null) {
				FreeMessages.create(standIn, x);
			}
		} else if (SMS_ENDPOINTS.contains(last)) {
			SmsSubmission.handle(standIn, x, last);
		} else if (x.path.equals(DISCOVER_PATH)) {
			if (session(x) != null) {
				discover(x);
			}
		} else if (x.path.startsWith(NUMBER_BASE)) {
			Account a = session(x);
			if (a != null) {
				NumberVerification.handle(standIn, x, a, seg.subList(1, seg.size()));
			}
		} else if (x.path.startsWith(FREE_MESSAGE_BASE)) {
			if (session(x) != null) {
				FreeMessages.handle(standIn, x, seg.subList(1, seg.size()));
			}
		} else {
			x.error(404, "NOT_FOUND");
		}
	}

	/** The account of the request's session cookie; answers 403 (and gives null) without one. */
	private Account session(Exchange x) throws IOException {
		Account a = standIn.sessions.get(x.sessionId());
		if (a == null) {
			x.forbidden();
		}
		return a;
	}

	/** POST .../Logintoken/: user and password give a permanent login token (the whole body). */
	private void loginToken(Exchange x) throws IOException {
		String user = x.param("identifierUrn");
		user = user == null ? "" : user.replaceFirst("^urn:identifier:mailto:", "");
		Account a = standIn.accounts.get(user.toLowerCase());
		if (!x.method.equals("POST")) {
			x.error(405, "BAD_REQUEST");
		} else if (a == null || !a.password.equals(x.param("password"))) {
			x.forbidden();
		} else {
			String token = UUID.randomUUID().toString().replace("-", "");
			standIn.loginTokens.put(token, a);
			x.send(200, "text/plain; charset=UTF-8", token);
		}
	}

	/** POST .../tokenlogin/: a known token opens a session (JSESSIONID) and redirects to discovery. */
	private void tokenLogin(Exchange x) throws IOException {
		String token = x.param("logintoken");
		token = token == null ? "" : token.substring(token.lastIndexOf(':') + 1);
		Account a = standIn.loginTokens.get(token);
		if (!x.method.equals("POST")) {
			x.error(405, "BAD_REQUEST");
		} else if (x.param("serviceID") == null || x.param("serviceID").isEmpty()) {
			x.error(400, "ILLEGAL_ARGUMENT");
		} else if (a == null) {
			x.forbidden();
		} else {
			String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			standIn.sessions.put(id, a);
			x.http.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
			x.http.getResponseHeaders().set("Location", x.origin() + DISCOVER_PATH);
			x.send(302, null, null);
		}
	}

	/** GET /discover/: the base URIs of the three services, on the scheme and host the client used. */
	private void discover(Exchange x) throws IOException {
		String origin = x.origin();
		x.json(200, List.of(
				Json.object("@name", "SmsSubmissionService", "baseURI", origin + SMS_BASE),
				Json.object("@name", "FreeMessageService", "baseURI", origin + FREE_MESSAGE_BASE),
				Json.object("@name", "NumberVerificationService", "baseURI", origin + NUMBER_BASE)));
	}

	/** GET or HEAD /update.json, honouring If-Modified-Since. */
	private void update(Exchange x) throws IOException {
		long modified = standIn.updateModified / 1000 * 1000;
		String since = x.http.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				if (modified <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()) {
					x.send(304, null, null);
					return;
				}
			} catch (DateTimeParseException e) {
				// answered as if the header were missing
			}
		}
		x.http.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
		x.send(200, "application/json; charset=UTF-8", standIn.updateDocument);
	}

	/** A statistics hit: logged with its fields and the account its Basic credentials name. */
	private void statistic(Exchange x) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		x.query.forEach((k, v) -> params.put(k, v.get(v.size() - 1)));
		Account a = SmsSubmission.account(standIn, x);
		standIn.statistics.add(new ServiceStandIn.StatisticHit(System.currentTimeMillis(),
				a == null ? null : a.user, x.path, params));
		x.send(200, null, null);
	}
}
