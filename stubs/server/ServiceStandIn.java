/*
 * Stand-in for the app maker's web service (sign-in, SMS submission, number verification, free
 * messages, blacklist, device registration, update info, statistics), written from the requests
 * the client makes (shared/ref/protocol.md); not the maker's code. It serves HTTP and HTTPS on the
 * loopback interface, keeps its state in memory and lets tests and the host read it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ServiceStandIn {

	/** Sender of the verification SMS, the one the app's verification receiver accepts. */
	public static final String VERIFICATION_SENDER = "Mailportal SMS";

	/** Text of the verification SMS (code in place of %s), as the app's receiver pattern reads it. */
	static final String VERIFICATION_TEXT = "Ihr Best\u00e4tigungscode f\u00fcr den SMS-Versand lautet %s. Ihr Mailportal-Team";

	/** User type answered by SmsCapabilities (the club type is the only one the client singles out). */
	static final String USER_TYPE = "FREE";

	private static final char[] STORE_PASSWORD = "standin".toCharArray();

	private static KeyStore serverKeys;

	/** A sent SMS, as stored per account. */
	public record SentSms(long id, String account, String source, List<String> destinations, String text,
			Long sendDate, long createdAt, int parts, String clientType) {
	}

	/** An SMS the service sends to a phone (the verification code); the host delivers it. */
	public record OutgoingSms(String from, String to, String text) {
	}

	/** A push message for a registered device; the host delivers it as the push client's intent. */
	public record Push(String phone, String deviceToken, Map<String, String> data) {
	}

	/** A free message, with the delivery state per recipient. */
	public record StoredMessage(long id, String sender, List<String> recipients, String text, long creationDate,
			Long sendDate, Map<String, String> deliveryStates) {
	}

	public record BlacklistEntry(long id, String number) {
	}

	public record Registration(String phone, String deviceToken, String pushProvider, long registeredAt) {
	}

	/** One statistics hit: query fields in order, account if the Basic credentials matched. */
	public record StatisticHit(long time, String account, String path, Map<String, String> params) {
	}

	/** An account given at start, with its numbers and its sent SMS. */
	static final class Account {
		final String user;
		final String password;
		final List<OwnNumber> numbers = new ArrayList<>();
		final List<SentSms> sent = new ArrayList<>();

		Account(String user, String password) {
			this.user = user;
			this.password = password;
		}

		OwnNumber number(String e164) {
			for (OwnNumber n : numbers) {
				if (n.number.equals(e164)) {
					return n;
				}
			}
			return null;
		}
	}

	/** A sender number of an account: PENDING until its code is verified. */
	static final class OwnNumber {
		final String number;
		boolean verified;
		boolean isDefault;
		String code;
		int attempts;

		OwnNumber(String number) {
			this.number = number;
		}
	}

	/** A free message as held: per recipient a delivery state and its change time. */
	static final class Message {
		long id;
		String sender;
		List<String> recipients;
		String text;
		Object attachment;
		long created;
		Long sendDate;
		final Map<String, String> states = new LinkedHashMap<>();
		final Map<String, Long> modified = new HashMap<>();
	}

	/** A change of a recipient's state that the sender has not yet confirmed. */
	record StateChange(long messageId, String recipient, String state, long time) {
	}

	final int freeQuota;
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Account> loginTokens = new HashMap<>();
	final Map<String, Account> sessions = new HashMap<>();
	final Map<String, String> lastCodes = new HashMap<>();
	final List<Message> messages = new ArrayList<>();
	final Map<String, List<StateChange>> stateChanges = new HashMap<>();
	final Map<String, List<BlacklistEntry>> blacklists = new HashMap<>();
	final Map<String, Registration> registrations = new LinkedHashMap<>();
	final List<StatisticHit> statistics = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	String updateDocument = "{\"current\":0,\"force\":[],\"note\":0}";
	long updateModified = System.currentTimeMillis();
	long nextId = 1;

	private final Deque<OutgoingSms> pendingSms = new ArrayDeque<>();
	private final Deque<Push> pendingPushes = new ArrayDeque<>();
	private Consumer<OutgoingSms> smsListener;
	private Consumer<Push> pushListener;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	private ServiceStandIn(Map<String, String> accounts, int freeQuota) {
		this.freeQuota = freeQuota;
		for (Map.Entry<String, String> e : accounts.entrySet()) {
			this.accounts.put(e.getKey().toLowerCase(), new Account(e.getKey(), e.getValue()));
		}
	}

	/** Starts on free loopback ports; accounts map user (e-mail) to password. */
	public static ServiceStandIn start(Map<String, String> accounts, int freeQuotaPerMonth) throws IOException {
		return start(accounts, freeQuotaPerMonth, 0, 0);
	}

	/** Starts on the given loopback ports (0: a free one). */
	public static ServiceStandIn start(Map<String, String> accounts, int freeQuotaPerMonth, int httpPort, int httpsPort)
			throws IOException {
		ServiceStandIn standIn = new ServiceStandIn(accounts, freeQuotaPerMonth);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		Router router = new Router(standIn);
		standIn.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "service-stand-in");
			t.setDaemon(true);
			return t;
		});
		standIn.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		standIn.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		try {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(serverKeys(), STORE_PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			standIn.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		for (HttpServer server : new HttpServer[] { standIn.http, standIn.https }) {
			server.createContext("/", router);
			server.setExecutor(standIn.executor);
			server.start();
		}
		return standIn;
	}

	/** A key pair and self-signed certificate for 127.0.0.1 and localhost, made once per run with keytool. */
	private static synchronized KeyStore serverKeys() throws IOException, GeneralSecurityException {
		if (serverKeys == null) {
			File file = File.createTempFile("standin-keys", ".p12");
			file.delete();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "365", "-dname", "CN=127.0.0.1",
					"-ext", "san=ip:127.0.0.1,dns:localhost", "-keystore", file.getPath(), "-storetype", "PKCS12",
					"-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD), "-noprompt")
					.redirectErrorStream(true).start();
			String output = new String(p.getInputStream().readAllBytes());
			try {
				if (p.waitFor() != 0) {
					throw new IOException("keytool failed: " + output);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				store.load(in, STORE_PASSWORD);
			}
			file.delete();
			serverKeys = store;
		}
		return serverKeys;
	}

	/** A key store that holds the server's certificate as trusted (password: {@link #trustStorePassword()}). */
	public KeyStore trustStore() {
		try {
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("standin", serverKeys().getCertificate("standin"));
			return trust;
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static char[] trustStorePassword() {
		return STORE_PASSWORD.clone();
	}

	/** A TLS context that trusts this server's certificate (and nothing else). */
	public SSLContext clientSslContext() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, tmf.getTrustManagers(), null);
			return ssl;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes {@link #trustStore()} as a PKCS12 file, for -Djavax.net.ssl.trustStore. */
	public File writeTrustStore(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			trustStore().store(out, STORE_PASSWORD);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		return file;
	}

	/**
	 * Makes this JVM trust the server: the javax.net.ssl.trustStore properties (read by each new
	 * default TLS context, as the client's HTTP library makes them) and the default SSLContext.
	 */
	public void trustInThisJvm() throws IOException {
		File file = writeTrustStore(File.createTempFile("standin-trust", ".p12"));
		file.deleteOnExit();
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		SSLContext.setDefault(clientSslContext());
	}

	/** e.g. {@code http://127.0.0.1:34567} */
	public String httpUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** e.g. {@code https://127.0.0.1:34568} */
	public String httpsUrl() {
		return "https://127.0.0.1:" + https.getAddress().getPort();
	}

	/** Where the update document is served (no authentication). */
	public String updateUrl() {
		return httpUrl() + Router.UPDATE_PATH;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		executor.shutdownNow();
	}

	/** SMS sent through SmsSubmission by an account, oldest first. */
	public synchronized List<SentSms> sentSms(String account) {
		Account a = accounts.get(account.toLowerCase());
		return a == null ? List.of() : List.copyOf(a.sent);
	}

	/** Verified sender numbers of an account (E.164). */
	public synchronized List<String> verifiedNumbers(String account) {
		List<String> result = new ArrayList<>();
		Account a = accounts.get(account.toLowerCase());
		for (OwnNumber n : a == null ? List.<OwnNumber>of() : a.numbers) {
			if (n.verified) {
				result.add(n.number);
			}
		}
		return result;
	}

	/** The last verification code issued for a number (any format the client uses), or null. */
	public synchronized String lastVerificationCode(String number) {
		return lastCodes.get(Exchange.e164(number));
	}

	/** SMS waiting for the host to deliver them, removed from the queue. */
	public synchronized List<OutgoingSms> takePendingSms() {
		List<OutgoingSms> result = new ArrayList<>(pendingSms);
		pendingSms.clear();
		return result;
	}

	/** Hands every SMS the service sends (the ones queued so far first) to the host. */
	public void setSmsListener(Consumer<OutgoingSms> listener) {
		synchronized (this) {
			smsListener = listener;
		}
		deliver();
	}

	public synchronized List<Push> takePendingPushes() {
		List<Push> result = new ArrayList<>(pendingPushes);
		pendingPushes.clear();
		return result;
	}

	/** Hands every push (the ones queued so far first) to the host. */
	public void setPushListener(Consumer<Push> listener) {
		synchronized (this) {
			pushListener = listener;
		}
		deliver();
	}

	public synchronized List<StoredMessage> freeMessages() {
		List<StoredMessage> result = new ArrayList<>();
		for (Message m : messages) {
			result.add(new StoredMessage(m.id, m.sender, List.copyOf(m.recipients), m.text, m.created, m.sendDate,
					new LinkedHashMap<>(m.states)));
		}
		return result;
	}

	/** The blacklist of an owner number (any format). */
	public synchronized List<BlacklistEntry> blacklist(String ownerNumber) {
		return List.copyOf(blacklists.getOrDefault(Exchange.e164(ownerNumber), List.of()));
	}

	/** Device registrations by number (E.164). */
	public synchronized Map<String, Registration> registrations() {
		return new LinkedHashMap<>(registrations);
	}

	/** Replaces the update document (a JSON object); its Last-Modified becomes now. */
	public synchronized void setUpdateDocument(String json) {
		updateDocument = json;
		updateModified = System.currentTimeMillis();
	}

	public synchronized List<StatisticHit> statistics() {
		return List.copyOf(statistics);
	}

	/** Ends every login session: the next call with a session cookie answers 403. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** Revokes every login token: the next token login fails and the client signs in with its password. */
	public synchronized void expireLoginTokens() {
		loginTokens.clear();
	}

	/** Called with the lock held. */
	void queue(OutgoingSms sms) {
		pendingSms.add(sms);
	}

	/** Called with the lock held. */
	void queue(Push push) {
		pendingPushes.add(push);
	}

	/** Hands queued SMS and pushes to the listeners, outside the lock. */
	void deliver() {
		List<OutgoingSms> sms = List.of();
		List<Push> pushes = List.of();
		Consumer<OutgoingSms> toSms;
		Consumer<Push> toPush;
		synchronized (this) {
			toSms = smsListener;
			toPush = pushListener;
			if (toSms != null) {
				sms = takePendingSms();
			}
			if (toPush != null) {
				pushes = takePendingPushes();
			}
		}
		sms.forEach(s -> toSms.accept(s));
		pushes.forEach(p -> toPush.accept(p));
	}

	/**
	 * Starts the stand-in from the command line and prints its URLs:
	 * {@code [--http PORT] [--https PORT] [--quota N] [--truststore FILE] user@example.org:secret ...}
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> accounts = new LinkedHashMap<>();
		int httpPort = 8080;
		int httpsPort = 8443;
		int quota = 10;
		File trust = new File(System.getProperty("java.io.tmpdir"), "standin-trust.p12");
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--http": httpPort = Integer.parseInt(args[++i]); break;
			case "--https": httpsPort = Integer.parseInt(args[++i]); break;
			case "--quota": quota = Integer.parseInt(args[++i]); break;
			case "--truststore": trust = new File(args[++i]); break;
			default:
				int colon = args[i].indexOf(':');
				if (colon < 1) {
					System.err.println("usage: [--http PORT] [--https PORT] [--quota N] [--truststore FILE] user:password ...");
					System.exit(2);
				}
				accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
			}
		}
		ServiceStandIn standIn = start(accounts, quota, httpPort, httpsPort);
		standIn.writeTrustStore(trust);
		standIn.setSmsListener(sms -> System.out.println("SMS to " + sms.to() + " from " + sms.from() + ": " + sms.text()));
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		System.out.println("http:  " + standIn.httpUrl());
		System.out.println("https: " + standIn.httpsUrl());
		System.out.println("update document: " + standIn.updateUrl());
		System.out.println("accounts: " + accounts.keySet() + ", free SMS per month: " + quota);
		System.out.println("trust store (PKCS12, password " + new String(STORE_PASSWORD) + "): " + trust);
		Thread.currentThread().join();
	}
}
