/*
 * Part of the stand-in for the app maker's web service (not the maker's code): one request as
 * the endpoints read it (path segments, query and form fields, cookie, Basic credentials) and the
 * ways they answer, with errors named in the X-UI-Enhanced-Status header as the client reads them.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Exchange {

	/** Dates as the client writes and parses them: offset with a colon. */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^;\"\\s]+)");

	final HttpExchange http;
	final String method;
	final String path;
	/** Decoded path segments, empty ones left out. */
	final List<String> segments = new ArrayList<>();
	final Map<String, List<String>> query;
	private String body;
	private Map<String, List<String>> form;

	Exchange(HttpExchange http) {
		this.http = http;
		this.method = http.getRequestMethod().toUpperCase();
		this.path = http.getRequestURI().getPath();
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		this.query = parsePairs(http.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
	}

	/** Scheme, host and port the client used, e.g. {@code http://127.0.0.1:8080}. */
	String origin() {
		String host = http.getRequestHeaders().getFirst("Host");
		if (host == null || !host.contains(":")) {
			host = "127.0.0.1:" + http.getLocalAddress().getPort();
		}
		return (http instanceof HttpsExchange ? "https://" : "http://") + host;
	}

	/** The request body, decoded with the declared charset (ISO-8859-1 if none, as HttpClient sends). */
	String body() throws IOException {
		if (body == null) {
			body = new String(http.getRequestBody().readAllBytes(), charset());
		}
		return body;
	}

	private Charset charset() {
		Matcher m = CHARSET.matcher(String.valueOf(http.getRequestHeaders().getFirst("Content-Type")));
		return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.ISO_8859_1;
	}

	String param(String name) {
		List<String> values = params(name);
		return values.isEmpty() ? null : values.get(0);
	}

	/** Values of a query field, or else of a field of a form body. */
	List<String> params(String name) {
		List<String> values = query.get(name);
		if (values != null) {
			return values;
		}
		if (form == null) {
			String type = http.getRequestHeaders().getFirst("Content-Type");
			try {
				boolean isForm = type == null || type.startsWith("application/x-www-form-urlencoded");
				form = isForm ? parsePairs(body(), charset()) : Map.of();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return form.getOrDefault(name, Collections.emptyList());
	}

	private static Map<String, List<String>> parsePairs(String raw, Charset charset) {
		Map<String, List<String>> pairs = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
				pairs.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
		return pairs;
	}

	/** Value of the JSESSIONID cookie, or null. */
	String sessionId() {
		for (String header : http.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
			for (String cookie : header.split(";")) {
				String c = cookie.trim();
				if (c.startsWith("JSESSIONID=")) {
					return c.substring("JSESSIONID=".length()).replace("\"", "");
				}
			}
		}
		return null;
	}

	/**
	 * User and password of a Basic header, or null. The client may append "==" to a padded value:
	 * trailing '=' are dropped before decoding.
	 */
	String[] basicCredentials() {
		String header = http.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String encoded = header.substring(6).trim().replaceAll("=+$", "");
		try {
			String plain = new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
			int colon = plain.indexOf(':');
			return colon < 0 ? null : new String[] { plain.substring(0, colon), plain.substring(colon + 1) };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	void send(int status, String contentType, String text) throws IOException {
		byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		if (contentType != null && bytes.length > 0) {
			http.getResponseHeaders().set("Content-Type", contentType);
		}
		boolean noBody = bytes.length == 0 || method.equals("HEAD") || status == 204 || status == 304;
		http.sendResponseHeaders(status, noBody ? -1 : bytes.length);
		if (!noBody) {
			try (OutputStream out = http.getResponseBody()) {
				out.write(bytes);
			}
		}
		http.close();
	}

	void json(int status, Object value) throws IOException {
		send(status, "application/json; charset=UTF-8", Json.write(value));
	}

	/** A K=V&amp;K=V body, as the SMS service answers. */
	void keyValues(Map<String, ?> values) throws IOException {
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, ?> e : values.entrySet()) {
			out.append(out.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		send(200, "text/plain; charset=UTF-8", out.toString());
	}

	/** An error the client resolves by its X-UI-Enhanced-Status name. */
	void error(int status, String name) throws IOException {
		http.getResponseHeaders().set("X-UI-Enhanced-Status", name);
		send(status, "text/plain; charset=UTF-8", name);
	}

	/** Authentication failed: 403 without a name, read by the client as FORBIDDEN. */
	void forbidden() throws IOException {
		send(403, null, null);
	}

	static String date(long millis) {
		return DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}

	/**
	 * A number in E.164 form (+49...), or null if it is not a phone number. National numbers
	 * (0...) are German, as the client's default region.
	 */
	static String e164(String number) {
		if (number == null) {
			return null;
		}
		String n = number.replaceAll("[\\s\\-/().]", "");
		if (n.startsWith("00")) {
			n = "+" + n.substring(2);
		} else if (n.startsWith("0")) {
			n = "+49" + n.substring(1);
		} else if (!n.startsWith("+")) {
			n = "+" + n;
		}
		return n.matches("\\+[1-9]\\d{6,14}") ? n : null;
	}
}
