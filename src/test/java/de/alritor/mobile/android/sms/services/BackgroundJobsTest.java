package de.alritor.mobile.android.sms.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import app.messaging.notify.PrefsUtil;
import app.sms.ui.AppConstants;
import com.google.android.gcm.GCMRegistrar;

import de.alritor.mobile.android.sms.HostApp;
import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.StartProgram;
import de.alritor.mobile.android.sms.activities.SMSInstantMessagePopupActivity;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.freemessage2.ConnectivityUtil;
import stubs.host.HostStores;
import stubs.host.IncomingSms;
import stubs.host.PushBridge;
import stubs.server.ServiceStandIn;
import stubs.server.StandInAccounts;

/**
 * The background jobs, each started as the phone starts it (an SMS, a push, a connectivity change,
 * the app's start), for a set-up user: default SMS app, permissions, login and a verified sender.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BackgroundJobsTest {

	static final String USER = "user@example.org";
	static final String NUMBER = "+491701234567";
	static final String FRIEND = "+491707654321";

	final Application app = RuntimeEnvironment.getApplication();
	ServiceStandIn server;
	final List<String> radioSent = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// the app keeps the first connectivity manager it sees; each test has a new phone
		ReflectionHelpers.setStaticField(ConnectivityUtil.class, "connectivityManager", null);
		server = ServiceStandIn.start(Collections.singletonMap(USER, "secret"), 10);
		server.trustInThisJvm();
		StartProgram.wizardsDone(server, USER, "secret", NUMBER);
		HostStores.connect(app, server);
		// the app's start turns its new-message notifier on, on a thread of its own
		ComponentName notifier = new ComponentName(app, SMSNotificationReceiver.class);
		waitFor(() -> app.getPackageManager().getComponentEnabledSetting(notifier) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	@After
	public void tearDown() {
		AppConstants.properties.clear();
		server.stop();
	}

	/** Runs the main looper until the condition holds (background threads may still be working). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the services started so far, as the system would (their work may go on on their threads). */
	void runServices() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			Class<? extends Service> type = intent.getComponent() != null ? serviceClass(intent.getComponent().getClassName())
					: ServiceRegistry.INSTANCE.getServiceClass(intent.getAction());
			if (type == null && intent.getPackage() != null) {
				type = serviceClass(app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
			}
			// an intent without action is a binding (the application binds the free message service)
			if (type != null && intent.getAction() != null) {
				((HostApp) app).service(type, intent).onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the radio sends what the app handed to it, and reports it sent
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextMultipartParams sms = radio.getLastSentMultipartTextMessageParams();
		if (sms != null) {
			radio.clearLastSentMultipartTextMessageParams();
			radioSent.add(sms.getDestinationAddress() + ":" + String.join("", sms.getParts()));
			try {
				sms.getSentIntents().get(sms.getSentIntents().size() - 1).send(Activity.RESULT_OK);
			} catch (PendingIntent.CanceledException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Class<? extends Service> serviceClass(String name) {
		try {
			return Class.forName(name).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The last activity of this class the app started. */
	Intent started(Class<?> expected) {
		Intent intent = null;
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
			if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) {
				intent = i;
			}
		}
		assertTrue("not started: " + expected.getName(), intent != null);
		return intent;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** An SMS from a friend arrives while the app is in the background (its screens turned the popup receiver on when they paused). */
	void receive(String text) throws Exception {
		SMSInstantMessagePopupActivity.enableSmsReceiver(app);
		IncomingSms.deliver(app, FRIEND, text);
		runServices();
		waitFor(() -> SmsQueries.findMessageId(app.getContentResolver(), text, FRIEND, 0) > 0);
	}

	/** The popup the app opened (not made visible: under Robolectric its re-centring on each layout never settles). */
	ActivityController<SMSInstantMessagePopupActivity> popup() {
		return Robolectric.buildActivity(SMSInstantMessagePopupActivity.class, started(SMSInstantMessagePopupActivity.class))
				.create().start().postCreate(null).resume().postResume();
	}

	/** An SMS arrives: stored, notified, shown in the popup; a second one is counted there. */
	@Test
	public void incomingSmsIsStoredNotifiedAndShownInThePopup() throws Exception {
		receive("Hallo");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		ActivityController<SMSInstantMessagePopupActivity> popup = popup();
		assertEquals("Hallo", text(popup.get(), R.id.bubble_received_message_text));
		assertEquals(View.GONE, popup.get().findViewById(R.id.newSmsAvailable).getVisibility());

		receive("Noch eine");
		popup.pause().newIntent(started(SMSInstantMessagePopupActivity.class)).resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Noch eine", text(popup.get(), R.id.bubble_received_message_text));
		assertEquals("1 weitere neue Nachricht", text(popup.get(), R.id.newSmsAvailableText));
	}

	/** A quick reply from the popup is sent and shows in the conversation. */
	@Test
	public void quickReplyFromThePopupIsSent() throws Exception {
		// the user let the app send SMS from the phone
		shadowOf(app).grantPermissions(android.Manifest.permission.SEND_SMS);
		receive("Kommst du?");
		ActivityController<SMSInstantMessagePopupActivity> popup = popup();
		((EditText) popup.get().findViewById(R.id.replyMessageField)).setText("Ja");
		popup.get().findViewById(R.id.btn_send_sms).performClick();
		waitFor(() -> {
			runServices();
			return threadOf(Telephony.Sms.Sent.CONTENT_URI, "Ja") != -1;
		});
		assertEquals(List.of(FRIEND + ":Ja"), radioSent);
		assertEquals(threadOf(Telephony.Sms.Inbox.CONTENT_URI, "Kommst du?"), threadOf(Telephony.Sms.Sent.CONTENT_URI, "Ja"));
	}

	/** With wake-and-unlock on, the popup wakes the locked phone, lets go when it leaves the screen and wakes it again on return. */
	@Test
	public void thePopupKeepsThePhoneAwakeOnlyWhileItIsShown() throws Exception {
		PrefsUtil.defaultPrefs(app).edit().putBoolean("smsPopupWakeAndUnlock", true).commit();
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		receive("Wach auf");
		ActivityController<SMSInstantMessagePopupActivity> popup = popup();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		popup.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		popup.restart().resume().postResume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		popup.get().finish();
	}

	/** The thread of the message with this text in that box of the phone's store, or -1. */
	long threadOf(Uri box, String body) {
		try (Cursor c = app.getContentResolver().query(box, new String[] { "thread_id" }, "body=?", new String[] { body }, null)) {
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	/** A reply written while offline waits in the outbox and goes out when the connection returns. */
	@Test
	public void messageQueuedOfflineIsSentWhenTheConnectionReturns() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		receive("Bist du da?");
		ActivityController<SMSInstantMessagePopupActivity> popup = popup();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		((EditText) popup.get().findViewById(R.id.replyMessageField)).setText("Gleich");
		popup.get().findViewById(R.id.btn_send_sms).performClick();
		waitFor(() -> {
			runServices();
			return PrefsUtil.defaultPrefs(app).getInt("outboxMessageSendRequestCount", 0) == 1;
		});
		assertEquals(-1, threadOf(Telephony.Sms.Sent.CONTENT_URI, "Gleich"));

		// the system announces the network
		shadowOf(connectivity).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, online));
		waitFor(() -> {
			runServices();
			return threadOf(Telephony.Sms.Sent.CONTENT_URI, "Gleich") != -1;
		});
	}

	/**
	 * Free messages: the app keeps them switched off, and a device that an earlier run registered
	 * for them (the app's start flags it) is unregistered at the next start, at the server and at the push client.
	 */
	@Test
	public void freeMessageRegistrationOfAnEarlierRunIsRemovedAtStart() throws Exception {
		StandInAccounts.registerDevice(server, NUMBER, "push-1");
		PrefsUtil.defaultPrefs(app).edit().putBoolean("force_unregister_freemessage", true).commit();
		GCMRegistrar.register(app);
		runServices();
		StartProgram.launch();
		waitFor(() -> {
			runServices();
			return !PrefsUtil.defaultPrefs(app).getBoolean("force_unregister_freemessage", true);
		});
		assertTrue(server.registrations().isEmpty());
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertFalse(PrefsUtil.defaultPrefs(app).getBoolean("freemessage_mode", false));
	}

	/** The app's update check at its start: the same version shows nothing, a required newer one the update dialog. */
	@Test
	public void updateDialogShowsOnlyWhenTheServerAsksForANewerVersion() throws Exception {
		server.setUpdateDocument("{\"current\":253}");
		FragmentActivity home = (FragmentActivity) last(StartProgram.launch());
		SharedPreferences update = PrefsUtil.namedPrefs(app, "update");
		waitFor(() -> {
			runServices();
			return update.contains("appUpdateNextChecked");
		});
		home.getSupportFragmentManager().executePendingTransactions();
		assertNull(home.getSupportFragmentManager().findFragmentByTag("UpdateAppDialogFragment"));

		// a new document (in a later second, for If-Modified-Since), announced by push
		Thread.sleep(1100);
		server.setUpdateDocument("{\"current\":260,\"force\":[253],\"forceTitle\":\"Neue Version\",\"forceText\":\"Bitte aktualisieren\"}");
		app.startService(PushBridge.intentFor(app, new ServiceStandIn.Push(NUMBER, "", Map.of("forceUpdate", "pull"))));
		waitFor(() -> {
			runServices();
			home.getSupportFragmentManager().executePendingTransactions();
			return home.getSupportFragmentManager().findFragmentByTag("UpdateAppDialogFragment") != null;
		});
		assertEquals(2, update.getInt("appUpdateStatus", 0));
	}

	@Test
	public void anUpdateWithoutForcedVersionsIsStillOffered() throws Exception {
		server.setUpdateDocument("{\"current\":260,\"force\":null,\"currentTitle\":\"Neue Version\",\"currentText\":\"Bitte aktualisieren\"}");
		StartProgram.launch();
		SharedPreferences update = PrefsUtil.namedPrefs(app, "update");
		waitFor(() -> {
			runServices();
			return update.contains("appUpdateNextChecked");
		});
		assertEquals(1, update.getInt("appUpdateStatus", 0));
	}

	/** The app's start and a message sent are counted by the statistics service. */
	@Test
	public void startAndSentMessageAreCounted() throws Exception {
		StartProgram.launch();
		waitFor(() -> {
			runServices();
			return pages().contains("startup");
		});
		receive("Und?");
		ActivityController<SMSInstantMessagePopupActivity> popup = popup();
		((EditText) popup.get().findViewById(R.id.replyMessageField)).setText("Gut");
		popup.get().findViewById(R.id.btn_send_sms).performClick();
		waitFor(() -> {
			runServices();
			return pages().contains("sent");
		});
		assertTrue(server.statistics().get(0).params().get("user_id").startsWith("msa.def."));
	}

	static Activity last(List<Activity> screens) {
		return screens.get(screens.size() - 1);
	}

	/** The pages of the statistics hits the server saw. */
	List<String> pages() {
		List<String> pages = new ArrayList<>();
		for (ServiceStandIn.StatisticHit hit : server.statistics()) {
			pages.add(hit.params().keySet().iterator().next().replace("mobile.smsappa.pi.", ""));
		}
		return pages;
	}
}
