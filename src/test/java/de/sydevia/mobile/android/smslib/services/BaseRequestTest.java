package de.sydevia.mobile.android.smslib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.messaging.notify.CipherHolder;
import app.messaging.notify.CredentialLocker;
import app.sms.ui.AppConstants;
import de.alritor.mobile.android.sms.SmsAppConstants;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistService;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistServiceResponse;
import de.sydevia.mobile.android.smslib.services.blacklist.FetchListRequest;

/**
 * The session of the service requests, against a local server: the first request fetches a login
 * token, logs in with it and discovers the services, then carries the session cookie; a request
 * answered with 403 logs in again with the stored token and is sent again; one that stays
 * forbidden is sent again three times at most and then fails as forbidden.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {

	private final AtomicInteger tokenRequests = new AtomicInteger();
	private final AtomicInteger tokenLogins = new AtomicInteger();
	private final AtomicInteger serviceRequests = new AtomicInteger();
	private final AtomicInteger forbiddenAnswers = new AtomicInteger();
	private final AtomicInteger silentAnswers = new AtomicInteger();
	private volatile String tokenForm;
	private volatile String sessionCookie;

	private HttpServer server;
	private BlacklistService service;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/lts/Logintoken/", exchange -> {
			tokenRequests.incrementAndGet();
			tokenForm = read(exchange);
			answer(exchange, 200, "T1");
		});
		server.createContext("/uas/tokenlogin/", exchange -> {
			final int login = tokenLogins.incrementAndGet();
			if (!read(exchange).contains("logintoken=urn:token:freemessage:T1")) {
				answer(exchange, 401, "");
				return;
			}
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=S" + login + "; Path=/");
			exchange.getResponseHeaders().add("Location", base + "/discover");
			answer(exchange, 302, "");
		});
		server.createContext("/discover", exchange -> answer(exchange, 200,
				"[{\"@name\":\"FreeMessageService\",\"baseURI\":\"" + base + "/fm/\"}]"));
		server.createContext("/fm/01701234567/Blacklist", exchange -> {
			serviceRequests.incrementAndGet();
			sessionCookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (silentAnswers.getAndDecrement() > 0) {
				exchange.close();
				return;
			}
			if (forbiddenAnswers.getAndDecrement() > 0) {
				answer(exchange, 403, "");
				return;
			}
			answer(exchange, 200, "{\"entries\":[{\"blacklistedPhoneNumber\":\"+491711234567\","
					+ "\"blacklistEntryURI\":\"" + base + "/fm/01701234567/Blacklist/7\"}]}");
		});
		server.start();

		AppConstants.inject(new SmsAppConstants() {
			@Override
			protected String getStatusTitleOn() {
				return base + "/lts";
			}

			@Override
			protected String getStatusBodyOn() {
				return base + "/uas";
			}

			@Override
			public String getUserAgent() {
				return "test";
			}
		});
		AppConstants.getInstance().setDebugEnabled(true);
		CipherHolder.setCipher(new CipherHolder.Cipher2() {
			@Override
			public String encrypt(String decrypted) {
				return decrypted;
			}

			@Override
			public String decrypt(String encrypted) {
				return encrypted;
			}
		});
		service = Robolectric.setupService(BlacklistService.class);
		CredentialLocker.storeCredentials(service, "user@example.org", "secret");
		BaseRequest.clearState(service);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String read(HttpExchange exchange) throws IOException {
		final Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		return URLDecoder.decode(scanner.hasNext() ? scanner.next() : "", "UTF-8");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private BlacklistServiceResponse fetch() {
		return new FetchListRequest(service, "01701234567").call();
	}

	@Test
	public void firstRequestLogsInAndCarriesTheSession() {
		final BlacklistServiceResponse response = fetch();

		assertTrue(response.isSuccess());
		assertEquals("+491711234567", response.getEntries().get(0).phoneNumber);
		assertEquals(1, tokenRequests.get());
		assertTrue(tokenForm, tokenForm.contains("identifierUrn=urn:identifier:mailto:user@example.org"));
		assertTrue(tokenForm, tokenForm.contains("password=secret"));
		assertTrue(tokenForm, tokenForm.contains("durationType=PERMANENT"));
		assertTrue(tokenForm, tokenForm.contains("loginClientType=freemessage"));
		assertEquals("JSESSIONID=S1", sessionCookie);
	}

	@Test
	public void forbiddenRequestLogsInAgainWithTheStoredTokenAndIsRepeated() {
		forbiddenAnswers.set(1);

		final BlacklistServiceResponse response = fetch();

		assertTrue(response.isSuccess());
		assertEquals(2, serviceRequests.get());
		assertEquals(2, tokenLogins.get());
		assertEquals(1, tokenRequests.get());
		assertEquals("JSESSIONID=S2", sessionCookie);
	}

	@Test
	public void requestThatStaysForbiddenGivesUpAfterThreeRepeats() {
		forbiddenAnswers.set(100);

		final BlacklistServiceResponse response = fetch();

		assertFalse(response.isSuccess());
		assertSame(ServiceErrors.forbidden, response.getError());
		assertEquals(4, serviceRequests.get());
	}

	@Test
	public void serverThatDoesNotAnswerIsTriedFourTimesAtMost() {
		silentAnswers.set(6);

		final BlacklistServiceResponse response = fetch();

		assertFalse(response.isSuccess());
		assertEquals(4, serviceRequests.get());
	}
}
