package app.sms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Telephony;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.StartProgram;
import de.alritor.mobile.android.sms.activities.HomeOverview;
import de.alritor.mobile.android.sms.activities.MessageThread;
import de.alritor.mobile.android.sms.activities.NewMessage;
import de.alritor.mobile.android.sms.activities.Settings;
import de.alritor.mobile.android.sms.activities.Splashscreen;
import de.alritor.mobile.android.sms.services.GmxSMSSendService;
import de.alritor.mobile.android.sms.services.ServiceRegistry;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import stubs.host.ContactsStore;
import stubs.host.IncomingSms;
import stubs.server.ServiceStandIn;

/**
 * The home overview, opened from the launcher after the wizards, with a few conversations in the
 * phone's SMS store and a free message thread.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeOverviewTest {

	private static final String USER = "user@example.org";
	private static final String SENDER = "+491701234567";
	private static final String ANNA = "+491711111111";
	private static final String BERT = "+491722222222";

	private ServiceStandIn server;
	private Application app;
	private ShadowLooper worker;

	@Before
	public void setUp() throws Exception {
		server = ServiceStandIn.start(Map.of(USER, "secret"), 10);
		server.trustInThisJvm();
		app = RuntimeEnvironment.getApplication();
		// the state the wizards leave: default SMS app, permissions, login and a verified sender
		StartProgram.wizardsDone(server, USER, "secret", SENDER);
		ContactsStore.addContact(app.getContentResolver(), "Anna", ANNA);
		sms(ANNA, "Hallo", 1000L);
		sms(BERT, "Servus", 3000L);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void sms(String from, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", from);
		values.put("body", body);
		values.put("date", date);
		app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
	}

	/**
	 * Runs the screen's worker and the main looper in turns (the list is filled on the worker, and
	 * drawn on the main looper), until the condition holds.
	 */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			if (worker != null) {
				worker.idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Starts the app from the launcher and opens the home overview the splash screen goes to. */
	private HomeOverview home() throws InterruptedException {
		Activity splash = Robolectric.buildActivity(Splashscreen.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		waitFor(splash::isFinishing);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(HomeOverview.class.getName(), next.getComponent().getClassName());
		ActivityController<HomeOverview> home = Robolectric.buildActivity(HomeOverview.class, next).create();
		worker = shadowOf(((HomeOverviewActivity) home.get()).workHandler.getLooper());
		worker.pause();
		return home.start().postCreate(null).resume().visible().topActivityResumed(true).get();
	}

	/** The list rows, top to bottom, by the name they show. */
	private static Map<String, View> rows(HomeOverview home) {
		ListView list = home.findViewById(android.R.id.list);
		Map<String, View> rows = new LinkedHashMap<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.put(((TextView) row.findViewById(R.id.name)).getText().toString(), row);
		}
		return rows;
	}

	private static List<String> names(HomeOverview home) {
		return new ArrayList<>(rows(home).keySet());
	}

	private int threads() {
		Cursor c = app.getContentResolver().query(Telephony.Threads.CONTENT_URI, null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void listsConversationsNewestFirstWithContactNames() throws Exception {
		ContentValues fm = new ContentValues();
		fm.put("sender", "+491733333333");
		fm.put("receiver", SENDER);
		fm.put("body", "Frei");
		fm.put("message_state", 1);
		fm.put("send_timestamp", 2000L);
		fm.put("thread_id", 1L);
		app.getContentResolver().insert(FreeMessageProvider.messagesUri, fm);

		HomeOverview home = home();
		waitFor(() -> names(home).size() == 3 && names(home).contains("Anna"));
		assertEquals(List.of(BERT, "+491733333333", "Anna"), names(home));
	}

	@Test
	public void tappingAConversationOpensIt() throws Exception {
		HomeOverview home = home();
		waitFor(() -> names(home).contains("Anna"));
		rows(home).get("Anna").performClick();
		Intent thread = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageThread.class.getName(), thread.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, Telephony.Threads.getOrCreateThreadId(app, ANNA)),
				thread.getData());
		assertEquals(List.of(ANNA), List.of(thread.getStringArrayExtra("IReceiverInfo.NUMBERS")));
	}

	/** Long-presses the conversation, picks delete and answers the confirmation with the button. */
	private void delete(HomeOverview home, String name, int button) {
		rows(home).get(name).performLongClick();
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		Adapter items = shadowOf(options).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (home.getString(R.string.deleteThread).equals(items.getItem(i).toString())) {
				shadowOf(options).clickOnItem(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
	}

	@Test
	public void deletingAConversationAfterConfirmingRemovesIt() throws Exception {
		HomeOverview home = home();
		waitFor(() -> names(home).contains("Anna"));
		delete(home, "Anna", DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> names(home).size() == 2);
		assertEquals(2, threads());
		assertEquals(List.of(BERT, "Anna"), names(home));

		delete(home, "Anna", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> names(home).size() == 1);
		assertEquals(1, threads());
		assertEquals(List.of(BERT), names(home));
	}

	@Test
	public void menuAndButtonOpenTheirScreensAndTheCapabilitiesShowTheFreeSmsLeft() throws Exception {
		HomeOverview home = home();
		home.findViewById(R.id.newMessage).performClick();
		assertEquals(NewMessage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(home).clickMenuItem(R.id.menuItemSettings);
		assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(home).clickMenuItem(R.id.menuItemHelp);
		assertEquals("help", shadowOf(app).getNextStartedActivity().getData().getScheme());

		for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
			if (ServiceRegistry.INSTANCE.getServiceClass(service.getAction()) == GmxSMSSendService.class) {
				Robolectric.buildIntentService(GmxSMSSendService.class, service).create().handleIntent();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		TextView left = home.getWindow().getDecorView().findViewById(R.id.actionview_capabilities_value);
		assertEquals("10/10", left.getText().toString());
		assertEquals(left, ((ViewSwitcher) home.getWindow().getDecorView().findViewById(R.id.actionview_capabilities_progress_switch)).getCurrentView());
	}

	@Test
	public void anIncomingMessageShowsInTheList() throws Exception {
		HomeOverview home = home();
		waitFor(() -> names(home).size() == 2);
		// the phone's own SMS app stores it (this app's SMS_DELIVER receiver is not in yet)
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
		IncomingSms.deliver(app, "+491744444444", "Neu");
		waitFor(() -> names(home).size() == 3);
		assertEquals(List.of("+491744444444", BERT, "Anna"), names(home));
	}

	@Test
	public void aNewMessageBroadcastWhileTheListIsShownPlaysTheConversationSound() throws Exception {
		app.getSharedPreferences("preferences", 0).edit().putString("sound_conversation_open", "content://media/internal/audio/media/1").commit();
		app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		home();
		app.sendBroadcast(new Intent(AppConstants.getInstance().getSmsReceivedAction()),
				AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST));
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		waitFor(() -> shadowOf(vibrator).getPattern() != null);
		assertArrayEquals(AppConstants.getInstance().getVibratePattern(), shadowOf(vibrator).getPattern());
	}
}
