package app.sms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;


import app.messaging.notify.SmsUtils;
import de.alritor.mobile.android.sms.HostApp;
import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.StartProgram;
import de.alritor.mobile.android.sms.activities.ContactSelection;
import de.alritor.mobile.android.sms.activities.DatePicker;
import de.alritor.mobile.android.sms.activities.HomeOverview;
import de.alritor.mobile.android.sms.activities.MessageThread;
import de.alritor.mobile.android.sms.activities.MessageThreadDelete;
import de.alritor.mobile.android.sms.activities.NewMessage;
import de.alritor.mobile.android.sms.services.BackgroundActivityService;
import de.alritor.mobile.android.sms.services.GmxSMSSendService;
import de.alritor.mobile.android.sms.services.ServiceRegistry;
import de.alritor.mobile.android.sms.ui.CapabilitiesPopup;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.view.DateTimePicker;
import de.sydevia.mobile.android.smslib.view.MmsSlideViewList;
import stubs.host.ContactsStore;
import stubs.server.ServiceStandIn;

/**
 * The conversation screens as the home screen opens them, with the state the set-up wizards leave
 * (default SMS app, login, a verified sender) and the web service stand-in with one free SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ConversationTest {

	private static final String USER = "user@example.org";
	private static final String SENDER = "+491701234567";
	private static final String ANNA = "+491711111111";
	private static final String BERT = "+491722222222";

	private ServiceStandIn server;
	private final List<String> deviceSms = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = ServiceStandIn.start(Map.of(USER, "secret"), 1);
		server.trustInThisJvm();
		app = RuntimeEnvironment.getApplication();
		StartProgram.wizardsDone(server, USER, "secret", SENDER);
		ContactsStore.addContact(app.getContentResolver(), "Anna", ANNA);
		ContactsStore.addContact(app.getContentResolver(), "Bert", BERT);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Uri insert(Uri uri, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return app.getContentResolver().insert(uri, values);
	}

	private Uri sms(Uri box, String body, long date) {
		return insert(box, "address", ANNA, "body", body, "date", date);
	}

	/** The first column of the rows a query finds. */
	private List<String> query(Uri uri, String column, String selection, String... args) {
		List<String> values = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, selection, args, "date")) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}

	private long threadOf(Uri message) {
		return Long.parseLong(query(message, "thread_id", null).get(0));
	}

	/** The thread screen as the home screen starts it. */
	private MessageThread thread(Uri thread) {
		Intent intent = new Intent(app, MessageThread.class).setData(thread).putExtra("IReceiverInfo.NUMBERS", new String[] { ANNA });
		MessageThread screen = Robolectric.buildActivity(MessageThread.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private MessageThread thread(long threadId) {
		return thread(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId));
	}

	/** Runs the main looper while background loads (loaders, MMS parts, images) finish, until the condition holds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the main looper, with its delayed work, and each service the screens started, as the
	 * phone would (the outbox service on its own worker thread: it waits there for each send); the
	 * radio sends what SmsManager was given and reports it sent.
	 */
	private void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Intent service = shadowOf(app).getNextStartedService();
			Class<?> type = service == null ? null : ServiceRegistry.INSTANCE.getServiceClass(service.getAction());
			if (type == GmxSMSSendService.class) {
				Robolectric.buildIntentService(GmxSMSSendService.class, service).create().handleIntent();
			} else if (type == BackgroundActivityService.class) {
				Robolectric.buildIntentService(BackgroundActivityService.class, service).create().get().onStartCommand(service, 0, 1);
			}
			ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
			ShadowSmsManager.TextMultipartParams sms = radio.getLastSentMultipartTextMessageParams();
			if (sms != null) {
				radio.clearLastSentMultipartTextMessageParams();
				deviceSms.add(sms.getDestinationAddress() + ": " + String.join("", sms.getParts()));
				sms.getSentIntents().get(sms.getSentIntents().size() - 1).send(Activity.RESULT_OK);
			}
		}
	}

	private ActivityController<NewMessage> newMessage() throws Exception {
		ActivityController<NewMessage> screen = Robolectric.buildActivity(NewMessage.class, new Intent(app, NewMessage.class)).setup();
		settle();
		return screen;
	}

	/** Hands a screen the result of the one it started, as when the user returns to it. */
	private static void returnTo(ActivityController<NewMessage> screen, Intent started, Activity finished) {
		screen.pause();
		shadowOf(screen.get()).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		screen.resume();
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The rows of a screen's list, each made once. */
	private static List<View> rows(Activity screen) {
		ListView list = screen.findViewById(android.R.id.list);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** The text a row shows: its message, or the first slide of an MMS. */
	private static String body(View row) {
		MmsSlideViewList slides = row.findViewById(R.id.mediaContent);
		return slides != null ? slides.getFirstSlideView().getText().getText().toString() : text(row, R.id.message);
	}

	private static List<String> bodies(List<View> rows) {
		return rows.stream().map(ConversationTest::body).collect(Collectors.toList());
	}

	/** The picture of a row's state icon, by its resource. */
	private static int state(View row) {
		ImageView icon = row.findViewById(R.id.iconState);
		return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
	}

	private String date(long millis) {
		return SmsUtils.formatRelativeDate(app, new Date(millis)).toString();
	}

	@Test
	public void conversationShowsItsSmsMmsAndFreeMessagesInOrder() throws Exception {
		final long day = System.currentTimeMillis() - 3 * 86400000L;
		long thread = threadOf(sms(Telephony.Sms.Inbox.CONTENT_URI, "Hallo", day));
		sms(Telephony.Sms.Sent.CONTENT_URI, "Hallo Anna", day + 60000);
		Uri mms = insert(Telephony.Mms.Inbox.CONTENT_URI, "thread_id", thread, "date", (day + 120000) / 1000, "m_type", 132,
				"ct_t", "application/vnd.wap.multipart.related");
		insert(Uri.withAppendedPath(mms, "part"), "ct", "text/plain", "text", "Der See");
		try (OutputStream out = app.getContentResolver().openOutputStream(insert(Uri.withAppendedPath(mms, "part"), "ct", "image/png"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		sms(Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, "failed"), "Kommt nicht an", day + 180000);

		MessageThread screen = thread(thread);
		List<View> rows = rows(screen);
		waitFor(() -> body(rows.get(2)).equals("Der See")
				&& ((MmsSlideViewList) rows.get(2).findViewById(R.id.mediaContent)).getFirstSlideView().getImage().getDrawable() != null);
		assertEquals(List.of("Hallo", "Hallo Anna", "Der See", "Kommt nicht an"), bodies(rows));
		assertEquals(date(day), text(rows.get(0), R.id.sendingDate));
		assertNull(rows.get(0).findViewById(R.id.iconState));
		assertEquals(date(day + 60000), text(rows.get(1), R.id.sendingDate));
		assertEquals(R.drawable.msg_state_sent, state(rows.get(1)));
		assertEquals(date(day + 120000), text(rows.get(2), R.id.sendingDate));
		assertEquals(app.getString(R.string.sendError), text(rows.get(3), R.id.sendingDate));
		assertEquals(R.drawable.msg_state_error, state(rows.get(3)));

		insert(FreeMessageProvider.messagesUri, "sender", ANNA, "receiver", SENDER, "body", "Frei von Anna", "message_state", 1,
				"send_timestamp", day, "thread_id", 1);
		insert(FreeMessageProvider.messagesUri, "sender", SENDER, "receiver", ANNA, "body", "Frei an Anna", "message_state", 2,
				"send_timestamp", day + 60000, "thread_id", 1);
		assertEquals(List.of("Frei von Anna", "Frei an Anna"), bodies(rows(thread(ContentUris.withAppendedId(FreeMessageProvider.threadUri, 1)))));

		// The up arrow, and discarding a typed reply, go up to the home screen (the host's task
		// manager moves the task there).
		assertEquals(HomeOverview.class.getName(), NavUtils.getParentActivityName(screen));
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		screen = thread(thread);
		type(screen, R.id.message_input, "Doch nicht");
		screen.onBackPressed();
		AlertDialog discard = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.newmessage_continue_discards_message), shadowOf(discard).getMessage().toString());
		discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The delivery states of a sent free message, one per receiver. */
	private void states(Uri message, String... receivers) {
		for (String receiver : receivers) {
			insert(Uri.withAppendedPath(FreeMessageProvider.statesUri, message.getLastPathSegment()), "uri", message + "/" + receiver,
					"receiver", receiver, "delivery_state", 1);
		}
	}

	/** A free message row the list hands on to another expanded one shows that one's receivers and SMS copy, and keeps them. */
	@Test
	public void aRecycledFreeMessageRowShowsOnlyTheStatesOfItsNewMessage() throws Exception {
		final long day = System.currentTimeMillis() - 86400000L;
		Uri plain = insert(FreeMessageProvider.messagesUri, "sender", SENDER, "receiver", ANNA, "body", "Ohne SMS", "message_state", 2,
				"send_timestamp", day, "thread_id", 1);
		Uri copied = insert(FreeMessageProvider.messagesUri, "sender", SENDER, "receiver", ANNA, "body", "Mit SMS", "message_state", 2,
				"send_timestamp", day + 60000, "thread_id", 1);
		states(plain, ANNA, BERT);
		states(copied, ANNA);
		insert(FreeMessageProvider.smsMappingUri, "freemessage_id", copied.getLastPathSegment(), "sms_id",
				sms(Telephony.Sms.Sent.CONTENT_URI, "Mit SMS", day + 60000).getLastPathSegment());

		ListView list = thread(ContentUris.withAppendedId(FreeMessageProvider.threadUri, 1)).findViewById(android.R.id.list);
		((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.messageStateToggle)).setChecked(true);
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) row.findViewById(R.id.messageStateToggle)).setChecked(true);
		assertEquals(View.GONE, row.findViewById(R.id.messageStateSentSMS).getVisibility());
		list.getAdapter().getView(1, row, list);
		ViewGroup receivers = row.findViewById(R.id.messageStateListFM);
		assertEquals(View.VISIBLE, row.findViewById(R.id.messageStateSentSMS).getVisibility());
		assertEquals(1, ((ViewGroup) row.findViewById(R.id.messageStateListSMS)).getChildCount());
		assertEquals(1, receivers.getChildCount());

		// a third receiver of the first message: the row now shows the second one and stays so
		states(plain, "+491733333333");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, receivers.getChildCount());
	}

	@Test
	public void replyGoesOutAsWebSmsAndBeyondTheFreeQuotaTheBillingMessageShows() throws Exception {
		long threadId = threadOf(sms(Telephony.Sms.Inbox.CONTENT_URI, "Hallo", System.currentTimeMillis() - 60000));
		MessageThread thread = thread(threadId);
		settle();
		CapabilitiesPopup quota = (CapabilitiesPopup) ((SmsApplication) app).getEventLogger();
		assertEquals(1, quota.getFreeSmsAvailable());

		type(thread, R.id.message_input, "Bis gleich");
		settle();
		thread.findViewById(R.id.buttonSend).performClick();
		settle();
		assertEquals(1, server.sentSms(USER).size());
		assertEquals("Bis gleich", server.sentSms(USER).get(0).text());
		assertEquals(List.of(ANNA), server.sentSms(USER).get(0).destinations());
		View reply = rows(thread(threadId)).get(1);
		assertEquals("Bis gleich", body(reply));
		assertEquals(R.drawable.msg_state_sent, state(reply));
		settle();
		assertEquals(0, quota.getFreeSmsAvailable());

		type(thread, R.id.message_input, "Noch eine");
		settle();
		thread.findViewById(R.id.buttonSend).performClick();
		settle();
		assertEquals(1, server.sentSms(USER).size());
		DialogFragment dialog = (DialogFragment) thread.getSupportFragmentManager().findFragmentByTag("handleErrorResponse");
		assertEquals(ServiceErrorFactory.getErrorMessageWithDefault(app, ServiceErrorFactory.findByName("BILLING_ACCOUNT_NO_VALID_PAYMENT_DEFINED"),
				null).toString(), ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void newMessageToATypedAndAPickedRecipientGoesOutAsDeviceSms() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
		ActivityController<NewMessage> controller = newMessage();
		NewMessage screen = controller.get();
		EditText receivers = screen.findViewById(R.id.message_receiver);
		View send = screen.findViewById(R.id.buttonSend);

		// no valid recipient, or no text: the send button stays off, and the field names the number invalid
		receivers.setText("123");
		type(screen, R.id.message_input, "Bis morgen");
		receivers.getOnFocusChangeListener().onFocusChange(receivers, false);
		settle();
		assertFalse(send.isEnabled());
		assertEquals(app.getString(R.string.newmessage_warn_invalid_number), String.valueOf(receivers.getError()));
		receivers.setText(BERT);
		type(screen, R.id.message_input, "");
		settle();
		assertFalse(send.isEnabled());

		screen.findViewById(R.id.add_contact).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		ContactSelection contacts = Robolectric.buildActivity(ContactSelection.class, pick).setup().get();
		type(contacts, R.id.filterText, "Ann");
		waitFor(() -> rows(contacts).size() == 1);
		((CheckBox) rows(contacts).get(0).findViewById(R.id.selected)).setChecked(true);
		contacts.finish();
		returnTo(controller, pick, contacts);
		type(screen, R.id.message_input, "Bis morgen");
		settle();
		send.performClick();
		settle();

		assertEquals(List.of(ANNA + ": Bis morgen", BERT + ": Bis morgen"), deviceSms.stream().sorted().collect(Collectors.toList()));
		assertTrue(server.sentSms(USER).isEmpty());
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageThread.class.getName(), shown.getComponent().getClassName());
		assertEquals(List.of("Bis morgen", "Bis morgen"), bodies(rows(Robolectric.buildActivity(MessageThread.class, shown).setup().get())));
	}

	@Test
	public void messageScheduledWithTheDatePickerIsKeptForItsTime() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
		ActivityController<NewMessage> controller = newMessage();
		NewMessage screen = controller.get();
		type(screen, R.id.message_receiver, ANNA);
		type(screen, R.id.message_input, "Alles Gute");
		settle();

		screen.findViewById(R.id.timerButton).performClick();
		Intent timer = shadowOf(screen).getNextStartedActivityForResult().intent;
		DatePicker picker = Robolectric.buildActivity(DatePicker.class, timer).setup().get();
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, 2);
		due.set(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE), 10, 30, 0);
		due.set(Calendar.MILLISECOND, 0);
		((CheckBox) picker.findViewById(R.id.timerActive)).setChecked(true);
		((DateTimePicker) picker.findViewById(R.id.datetime_picker_activity_datetime_picker)).setDateTime(due.get(Calendar.YEAR),
				due.get(Calendar.MONTH), due.get(Calendar.DATE), 10, 30);
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnTo(controller, timer, picker);
		settle();
		screen.findViewById(R.id.buttonSend).performClick();
		settle();

		// a message for later goes to the web service, which keeps it until its time, even when the phone may send SMS
		assertTrue(deviceSms.isEmpty());
		assertEquals(1, server.sentSms(USER).size());
		assertEquals(Long.valueOf(due.getTimeInMillis()), server.sentSms(USER).get(0).sendDate());
		View row = rows(thread(Long.parseLong(query(Telephony.Sms.CONTENT_URI, "thread_id", "body=?", "Alles Gute").get(0)))).get(0);
		assertEquals(date(due.getTimeInMillis()), text(row, R.id.sendingDate));
		assertEquals(R.drawable.msg_state_delayed, state(row));
	}

	@Test
	public void counterFollowsTheText() throws Exception {
		NewMessage screen = newMessage().get();
		type(screen, R.id.message_receiver, ANNA);
		settle();
		TextView input = screen.findViewById(R.id.message_input);
		TextView left = screen.findViewById(R.id.charsLeft);
		TextView parts = screen.findViewById(R.id.messages_needed);

		input.setText("x".repeat(160));
		assertEquals(app.getString(R.string.newmessage_charsLeft, 0), left.getText().toString());
		assertEquals(app.getString(R.string.newmessage_freeSMS, 1), parts.getText().toString());
		input.setText("x".repeat(161));
		assertEquals(app.getString(R.string.newmessage_charsLeft, 2 * 152 - 161), left.getText().toString());
		assertEquals(app.getString(R.string.newmessage_freeSMS_paySMS, 1, 1), parts.getText().toString());
		// the euro sign takes two of the 160 places
		input.setText("\u20ac".repeat(80));
		assertEquals(app.getString(R.string.newmessage_charsLeft, 0), left.getText().toString());
		input.setText("\u20ac".repeat(81));
		assertEquals(app.getString(R.string.newmessage_charsLeft, 2 * 152 - 162), left.getText().toString());
		// 381 euro signs take 762 places, past five parts, in fewer than 760 characters
		input.setText("\u20ac".repeat(381));
		assertEquals(app.getString(R.string.max_length), left.getText().toString());
	}

	@Test
	public void groupConversationOpenedWithoutNumbersShowsItsFirstRecipient() throws Exception {
		long thread = Telephony.Threads.getOrCreateThreadId(app, new java.util.LinkedHashSet<>(List.of(ANNA, BERT)));
		Intent intent = new Intent(app, MessageThread.class)
				.setDataAndType(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, thread), "vnd.android-dir/mms-sms");
		MessageThread screen = Robolectric.buildActivity(MessageThread.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(ANNA), List.of(((MessageThreadActivity) screen).receiverNumbers));
	}

	@Test
	public void deletingSelectedMessagesRemovesOnlyThem() throws Exception {
		final long day = System.currentTimeMillis() - 86400000L;
		MessageThread thread = thread(threadOf(sms(Telephony.Sms.Inbox.CONTENT_URI, "Hallo", day)));
		sms(Telephony.Sms.Sent.CONTENT_URI, "Hallo Anna", day + 60000);
		sms(Telephony.Sms.Inbox.CONTENT_URI, "Bis bald", day + 120000);

		shadowOf(thread).clickMenuItem(R.id.menuItemDelete);
		MessageThreadDelete screen = Robolectric.buildActivity(MessageThreadDelete.class,
				shadowOf(thread).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> rows(screen).size() == 3);
		List<View> rows = rows(screen);
		((CheckBox) rows.get(0).findViewById(R.id.toDelete)).setChecked(true);
		((CheckBox) rows.get(2).findViewById(R.id.toDelete)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(screen).clickMenuItem(R.id.menuItemDeleteSelected);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("Hallo Anna"), query(Telephony.Sms.CONTENT_URI, "body", null));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void openingAConversationMarksOnlyItsOwnMessagesReadAndLoadsOnlyItsOwnDraft() throws Exception {
		long anna = threadOf(sms(Telephony.Sms.Inbox.CONTENT_URI, "Hallo", System.currentTimeMillis() - 60000));
		insert(Telephony.Sms.Inbox.CONTENT_URI, "address", BERT, "body", "Servus", "date", System.currentTimeMillis() - 30000);
		insert(Telephony.Sms.Draft.CONTENT_URI, "address", BERT, "body", "Entwurf an Bert", "date", System.currentTimeMillis() - 20000);
		MessageThread screen = thread(anna);
		assertEquals(List.of("1"), query(Telephony.Sms.CONTENT_URI, "read", "address=? AND type=1", ANNA));
		assertEquals(List.of("0"), query(Telephony.Sms.CONTENT_URI, "read", "address=? AND type=1", BERT));
		assertEquals("", ((TextView) screen.findViewById(R.id.message_input)).getText().toString());
		assertEquals(List.of("Entwurf an Bert"), query(Telephony.Sms.CONTENT_URI, "body", "type=3"));
	}
}
