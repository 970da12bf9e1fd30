/*
 * Checks the stand-in for the app maker's web service on its own, over plain HTTP: sign-in with
 * discovery, and an SMS send within and beyond the free quota. (The app's request classes are
 * tested against it elsewhere.)
 */
package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceStandInTest {

	private static final String FORM = "application/x-www-form-urlencoded";

	private ServiceStandIn standIn;
	private HttpURLConnection last;

	@Before
	public void start() throws IOException {
		standIn = ServiceStandIn.start(Map.of("user@example.org", "secret"), 1);
	}

	@After
	public void stop() {
		standIn.stop();
	}

	@Test
	public void signInDiscoversTheServices() throws IOException {
		String base = standIn.httpUrl();
		assertEquals(403, call("POST", base + "/Logintoken/", FORM, "identifierUrn=urn%3Aidentifier%3Amailto%3Auser%40example.org&password=wrong", null));
		assertEquals(200, call("POST", base + "/Logintoken/", FORM, "identifierUrn=urn%3Aidentifier%3Amailto%3Auser%40example.org&password=secret", null));
		String token = body();
		assertEquals(302, call("POST", base + "/tokenlogin/", FORM, "serviceID=s&logintoken=urn%3Atoken%3Afreemessage%3A" + token, null));
		String location = last.getHeaderField("Location");
		String cookie = last.getHeaderField("Set-Cookie");
		assertTrue(location, location.startsWith(base + "/"));
		assertTrue(cookie, cookie.startsWith("JSESSIONID=") && cookie.contains("Path=/"));
		assertEquals(403, call("GET", location, null, null, null));
		assertEquals(200, call("GET", location, null, null, cookie.split(";")[0]));
		String services = body();
		assertTrue(services, services.contains("{\"@name\":\"NumberVerificationService\",\"baseURI\":\"" + base + "/nvs/\"}"));
		assertTrue(services, services.contains("\"SmsSubmissionService\"") && services.contains("\"FreeMessageService\""));
	}

	@Test
	public void sendsWithinTheFreeQuotaOnly() throws IOException {
		String url = standIn.httpUrl() + "/sms/SmsSubmission?clientType=c&messageType=SMS&destinationNumber=01701234567";
		String auth = "Basic " + Base64.getEncoder().encodeToString("user@example.org:secret".getBytes(StandardCharsets.UTF_8)) + "==";
		assertEquals(200, call("POST", url, "text/plain; charset=UTF-8", "Hallo", auth));
		assertEquals(400, call("POST", url, "text/plain; charset=UTF-8", "Noch eins", auth));
		assertEquals("BILLING_ACCOUNT_NO_VALID_PAYMENT_DEFINED", last.getHeaderField("X-UI-Enhanced-Status"));
		assertEquals(1, standIn.sentSms("user@example.org").size());
		assertEquals("+491701234567", standIn.sentSms("user@example.org").get(0).destinations().get(0));
	}

	private int call(String method, String url, String type, String body, String header) throws IOException {
		last = (HttpURLConnection) new URL(url).openConnection();
		last.setInstanceFollowRedirects(false);
		last.setRequestMethod(method);
		if (header != null) {
			last.setRequestProperty(header.startsWith("Basic") ? "Authorization" : "Cookie", header);
		}
		if (body != null) {
			last.setDoOutput(true);
			last.setRequestProperty("Content-Type", type);
			last.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return last.getResponseCode();
	}

	private String body() throws IOException {
		try (InputStream in = last.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
