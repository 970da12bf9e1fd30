package de.alritor.mobile.android.sms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.messaging.notify.CredentialLocker;
import app.messaging.notify.PrefsUtil;
import app.sms.ui.AbstractNewMessageActivity;
import app.sms.ui.AppConstants;
import de.alritor.mobile.android.sms.HostApp;
import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.StartProgram;
import de.alritor.mobile.android.sms.activities.wizards.LoginWizardVerification;
import de.alritor.mobile.android.sms.activities.wizards.StartWizards;
import de.alritor.mobile.android.sms.services.ServiceRegistry;
import de.sydevia.mobile.android.smslib.services.BaseRequest;
import stubs.host.IncomingSms;
import stubs.server.ServiceStandIn;

/**
 * Settings, licences, help, info, recommend and block contacts, against the web service stand-in,
 * in the state the wizards leave (default SMS app, permissions, a login with a verified sender);
 * the services the screens start run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class OtherScreensTest {

	private static final String USER = "user@example.org";
	private static final String NUMBER = "+491701234567";
	private static final String OTHER = "other@example.org";
	private static final String NEW_NUMBER = "+491761234567";

	private ServiceStandIn server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = ServiceStandIn.start(Map.of(USER, "secret", OTHER, "pass2"), 10);
		server.trustInThisJvm();
		StartProgram.wizardsDone(server, USER, "secret", NUMBER);
		BaseRequest.clearState(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper, then each service a screen started, until none is left. */
	private void pump() {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final Intent service = shadowOf(app).getNextStartedService();
			if (service == null) {
				return;
			}
			Class<?> type = ServiceRegistry.INSTANCE.getServiceClass(service.getAction());
			if (type != null) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), service).create().handleIntent();
			}
		}
	}

	/** The activity the screens started last, checked for its class. */
	private Intent started(Class<?> expected) {
		pump();
		return StartProgram.lastStarted(expected);
	}

	private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		pump();
		return controller;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity screen, int id) {
		return ((CheckBox) screen.findViewById(id)).isChecked();
	}

	@Test
	public void settingsKeepThePreferences() {
		ActivityController<Settings> controller = open(Settings.class, null);
		Settings settings = controller.get();
		((CheckBox) settings.findViewById(R.id.smsPopupCheckbox)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.notificationNewSmsCheckBox)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.vibrationCheckBox)).setChecked(true);
		settings.findViewById(R.id.buttonSoundConversationOpen).performClick();
		Intent picker = shadowOf(settings).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// no picked sound: silence
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
		controller.pause().stop().destroy();

		settings = open(Settings.class, null).get();
		assertFalse(checked(settings, R.id.smsPopupCheckbox));
		assertFalse(checked(settings, R.id.notificationNewSmsCheckBox));
		assertTrue(checked(settings, R.id.vibrationCheckBox));
		assertEquals(settings.getString(R.string.settings_sound_mute), text(settings, R.id.infoSoundConversationOpen));
	}

	private static void enterNumber(String number) {
		((EditText) dialog().findViewById(R.id.new_number)).setText(number);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aSenderNumberIsAddedWithVerificationAndRemovedAndAnInvalidOneRefused() {
		ActivityController<Settings> controller = open(Settings.class, null);
		Settings settings = controller.get();
		settings.findViewById(R.id.sender_input).performClick();
		pump();
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		pump();
		EditText field = dialog().findViewById(R.id.new_number);
		enterNumber("0170");
		assertNotNull(field.getError());
		assertNull(shadowOf(app).peekNextStartedService());

		enterNumber(NEW_NUMBER);
		ActivityController<StartWizards> starter = open(StartWizards.class, started(StartWizards.class));
		ActivityController<LoginWizardVerification> verification = open(LoginWizardVerification.class,
				started(LoginWizardVerification.class));
		for (ServiceStandIn.OutgoingSms sms : server.takePendingSms()) {
			app.sendBroadcast(new Intent(AppConstants.getInstance().getSmsReceivedAction()).putExtra("format", "3gpp")
					.putExtra("pdus", IncomingSms.pdus(sms.from(), sms.text(), System.currentTimeMillis())));
		}
		pump();
		assertEquals(Arrays.asList(NUMBER, NEW_NUMBER), server.verifiedNumbers(USER));
		assertTrue(verification.get().isFinishing());
		verification.pause().stop().destroy();
		starter.pause().stop().destroy();

		controller.pause().resume();
		pump();
		settings.findViewById(R.id.sender_input).performClick();
		pump();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		pump();
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump();
		assertEquals(Arrays.asList(NUMBER), server.verifiedNumbers(USER));
	}

	private static void logIn(Settings settings, String password) {
		settings.findViewById(R.id.email_input).performClick();
		((EditText) dialog().findViewById(R.id.email_input)).setText(OTHER);
		((EditText) dialog().findViewById(R.id.password_input)).setText(password);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aWrongLoginIsRefusedAndAnotherAccountLogsIn() {
		Settings settings = open(Settings.class, null).get();
		logIn(settings, "wrong");
		pump();
		assertEquals(settings.getString(R.string.settings_auth_error_title), shadowOf(dialog()).getTitle().toString());

		logIn(settings, "pass2");
		pump();
		assertEquals(settings.getString(R.string.chooseSender), shadowOf(dialog()).getTitle().toString());
		CredentialLocker.loadCredentials(settings);
		assertEquals(OTHER, CredentialLocker.getUsername());
		assertEquals("", text(settings, R.id.sender_input));
	}

	@Test
	public void helpOpensItsPageAndTheLicenceScreenListsTheLicences() throws Exception {
		Settings settings = open(Settings.class, null).get();
		shadowOf(settings).clickMenuItem(R.id.menuItemHelp);
		Intent view = shadowOf(settings).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		HelpActivity help = open(HelpActivity.class, view).get();
		WebView page = help.findViewById(R.id.wv);
		assertEquals("file:///android_asset/help/uebersicht.html", shadowOf(page).getLastLoadedUrl());
		try (InputStream html = help.getAssets().open("help/uebersicht.html")) {
			assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains(help.getString(R.string.help)));
		}

		settings.findViewById(R.id.license_btn).performClick();
		LicenseActivity licences = open(LicenseActivity.class, started(LicenseActivity.class)).get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) licences.findViewById(android.R.id.content)).getChildAt(0);
		String list = ((TextView) scroll.getChildAt(0)).getText().toString();
		assertTrue(list, list.contains("libphonenumber") && list.contains("Apache License, Version 2.0"));
	}

	@Test
	public void infoShowsTheMonthsFreeAndPaidSmsFromTheCapabilities() {
		Info info = open(Info.class, null).get();
		assertEquals("0 von 10 versandt", text(info, R.id.info_freeMsgsSent));
		assertEquals("0 versandt", text(info, R.id.info_paidMsgsSent));
		assertEquals(View.GONE, info.findViewById(R.id.info_progress).getVisibility());
		assertTrue(text(info, R.id.info_monthFree).length() > 0);
	}

	@Test
	public void recommendationBySmsThroughTheShareChooserAndByTweet() {
		RecommendActivity recommend = open(RecommendActivity.class, null).get();
		recommend.findViewById(R.id.viaSmsButton).performClick();
		Intent sms = started(NewMessage.class);
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertTrue(sms.getBooleanExtra(AbstractNewMessageActivity.recommendKey, false));
		NewMessage message = open(NewMessage.class, sms).get();
		assertEquals(recommend.getString(R.string.recommend_msg_text), text(message, R.id.message_input));
		assertEquals(recommend.getString(R.string.recommendation), text(message, R.id.charsLeft));

		recommend.findViewById(R.id.viaEmailButton).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(recommend.getString(R.string.recommend_msg_email), share.getStringExtra(Intent.EXTRA_TEXT));

		recommend.findViewById(R.id.viaTwitterButton).performClick();
		Intent tweet = shadowOf(app).getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
		assertEquals(recommend.getString(R.string.recommend_msg_tweet) + " " + recommend.getString(R.string.recommend_uri),
				tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The block list belongs to the free messages, which the app keeps switched off (it turns
	 * freemessage_mode off at start and whenever it is turned on): the screen says so, offers no
	 * adding, and nothing reaches the server's blacklist.
	 */
	@Test
	public void withFreeMessagesOffTheBlockListIsNotOffered() {
		// the app's watch on the setting outlives a garbage collection
		System.gc();
		PrefsUtil.defaultPrefs(app).edit().putBoolean("freemessage_mode", true).commit();
		BlockContacts block = open(BlockContacts.class, null).get();
		assertEquals(View.GONE, block.findViewById(R.id.buttonAdd).getVisibility());
		assertEquals(block.getString(R.string.settings_blockcontacts_nofreemessage), text(block, android.R.id.empty));
		assertTrue(server.blacklist(NUMBER).isEmpty());
	}
}
