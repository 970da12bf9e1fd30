package de.alritor.mobile.android.sms.activities.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Arrays;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import app.sms.ui.AppConstants;
import app.sms.ui.SmsApplication;
import de.alritor.mobile.android.sms.HostApp;
import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.StartProgram;
import de.alritor.mobile.android.sms.activities.HomeOverview;
import de.alritor.mobile.android.sms.activities.Splashscreen;
import de.alritor.mobile.android.sms.services.GmxSMSSendService;
import de.alritor.mobile.android.sms.services.ServiceRegistry;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.SubmitNumberRequest;
import de.sydevia.mobile.android.smslib.services.smsreceiver.SmsReceiverService;
import stubs.host.HostStores;
import stubs.host.IncomingSms;
import stubs.server.ServiceStandIn;

/**
 * The set-up wizards, each run from the launcher against the web service stand-in: default SMS app,
 * permissions, login, sender number, verification, and the home screen after the last one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class WizardsTest {

	private static final String USER = "user@example.org";
	private static final String PASSWORD = "secret";
	private static final String NUMBER = "+491701234567";

	private ServiceStandIn server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = ServiceStandIn.start(Map.of(USER, PASSWORD), 10);
		server.trustInThisJvm();
		app = RuntimeEnvironment.getApplication();
		HostStores.install();
		StartProgram.pointAt(server);
	}

	@After
	public void tearDown() {
		AppConstants.properties.clear();
		server.stop();
	}

	/** Runs the main looper, then each service the app started (as the system would) until none is left. */
	private void pump() {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final Intent service = shadowOf(app).getNextStartedService();
			if (service == null) {
				return;
			}
			final Class<?> type = ServiceRegistry.INSTANCE.getServiceClass(service.getAction());
			if (type == GmxSMSSendService.class || type == NumberVerificationService2.class) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), service).create().handleIntent();
			} else if (new ComponentName(app, SmsReceiverService.class).equals(service.getComponent())) {
				Robolectric.buildService(SmsReceiverService.class, service).create().startCommand(0, 1);
			}
		}
	}

	/** The activity the screens started last, checked for its class. */
	private Intent started(Class<? extends Activity> expected) {
		pump();
		return StartProgram.lastStarted(expected);
	}

	/** Opens the activity the screens started last. */
	private <T extends Activity> ActivityController<T> next(Class<T> expected) {
		final ActivityController<T> activity = Robolectric.buildActivity(expected, started(expected)).setup();
		pump();
		return activity;
	}

	/** The launcher start: the splash screen waits its time and routes on. */
	private void startApp() throws InterruptedException {
		final Activity splash = Robolectric.buildActivity(Splashscreen.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private <T extends Activity> ActivityController<T> launch(Class<T> firstWizard) throws InterruptedException {
		startApp();
		next(StartWizards.class);
		return next(firstWizard);
	}

	private void becomeDefaultSmsApp() {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
	}

	private void grantPermissions() {
		shadowOf(app).grantPermissions(((SmsApplication) app).getMissingPermissions().toArray(new String[0]));
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The login wizard after the known account's credentials were sent. */
	private LoginWizardGMX submitLogin() throws Exception {
		becomeDefaultSmsApp();
		grantPermissions();
		final LoginWizardGMX login = launch(LoginWizardGMX.class).get();
		type(login, R.id.email_input, USER);
		type(login, R.id.password_input, PASSWORD);
		click(login, R.id.btn_continue);
		return login;
	}

	private LoginWizardSender logIn() throws Exception {
		submitLogin();
		return next(LoginWizardSender.class).get();
	}

	private LoginWizardVerification enterNumber() throws Exception {
		final LoginWizardSender sender = logIn();
		type(sender, R.id.sender_input, NUMBER);
		click(sender, R.id.next);
		return next(LoginWizardVerification.class).get();
	}

	/** The phone receives the SMS the service sent; the app passes it on from its own thread. */
	private void deliverSms(BooleanSupplier received) throws InterruptedException {
		for (ServiceStandIn.OutgoingSms sms : server.takePendingSms()) {
			IncomingSms.deliver(app, sms.from(), sms.text());
		}
		for (int i = 0; i < 200 && !received.getAsBoolean(); i++) {
			pump();
			Thread.sleep(20);
		}
		pump();
	}

	@Test
	public void defaultSmsAppIsRequestedAndTheWizardContinues() throws Exception {
		final ActivityController<DefaultSmsAppWizardGmx> wizard = launch(DefaultSmsAppWizardGmx.class);

		click(wizard.get(), R.id.btn_continue);
		final Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
		assertEquals(app.getPackageName(), request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		becomeDefaultSmsApp();
		wizard.pause().resume();
		started(PermissionWizardGmx.class);
	}

	@Test
	public void grantedPermissionsContinueAndARefusedOneKeepsTheWizard() throws Exception {
		becomeDefaultSmsApp();
		final PermissionWizardGmx wizard = launch(PermissionWizardGmx.class).get();

		click(wizard, R.id.btn_continue);
		shadowOf(app).clearNextStartedActivities();
		final ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
		final String[] permissions = request.requestedPermissions;
		final int[] results = new int[permissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		wizard.onRequestPermissionsResult(request.requestCode, permissions, results);
		pump();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(wizard.isFinishing());

		shadowOf(app).grantPermissions(permissions);
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		wizard.onRequestPermissionsResult(request.requestCode, permissions, results);
		started(LoginWizardGMX.class);
	}

	@Test
	public void loginNeedsBothFieldsAndAKnownAccount() throws Exception {
		becomeDefaultSmsApp();
		grantPermissions();
		final LoginWizardGMX login = launch(LoginWizardGMX.class).get();
		final TextView email = login.findViewById(R.id.email_input);

		type(login, R.id.email_input, USER);
		assertFalse(login.findViewById(R.id.btn_continue).isEnabled());
		assertNull(shadowOf(app).getNextStartedService());

		type(login, R.id.password_input, "wrong");
		click(login, R.id.btn_continue);
		pump();
		assertEquals(login.getString(R.string.login_error_short), String.valueOf(email.getError()));
		assertNull(shadowOf(app).getNextStartedActivity());

		type(login, R.id.password_input, PASSWORD);
		click(login, R.id.btn_continue);
		started(LoginWizardSender.class);
	}

	@Test
	public void aLoginCheckCancelledWithBackKeepsTheWizard() throws Exception {
		final LoginWizardGMX login = submitLogin();
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pump();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aValidSenderNumberContinuesAndAnInvalidOneIsRefused() throws Exception {
		final LoginWizardSender sender = logIn();

		type(sender, R.id.sender_input, "0170");
		click(sender, R.id.next);
		pump();
		final TextView status = sender.findViewById(R.id.errorMessage);
		assertTrue(status.isShown());
		assertEquals(ServiceErrorFactory.getErrorMessage(sender, SubmitNumberRequest.FORMAT_ERROR).toString(),
				status.getText().toString());
		assertNull(shadowOf(app).getNextStartedActivity());

		type(sender, R.id.sender_input, NUMBER);
		click(sender, R.id.next);
		started(LoginWizardVerification.class);
	}

	@Test
	public void aWrongCodeIsRefusedAndTheCodeFromTheSmsVerifies() throws Exception {
		final LoginWizardVerification verification = enterNumber();
		final TextView code = verification.findViewById(R.id.verificationCode_input);
		final String sent = server.lastVerificationCode(NUMBER);

		click(verification, R.id.switch_to_manual);
		type(verification, R.id.verificationCode_input, "1" + sent);
		click(verification, R.id.continueVerification);
		pump();
		assertEquals(verification.getString(R.string.verificationCodeError), String.valueOf(code.getError()));
		assertTrue(server.verifiedNumbers(USER).isEmpty());

		deliverSms(() -> sent.equals(code.getText().toString()));
		click(verification, R.id.continueVerification);
		pump();
		assertEquals(Arrays.asList(NUMBER), server.verifiedNumbers(USER));
	}

	@Test
	public void afterTheLastWizardHomeOpensAndTheNextStartGoesThere() throws Exception {
		enterNumber();

		deliverSms(() -> shadowOf(app).peekNextStartedActivity() != null);
		next(HomeOverview.class);

		startApp();
		started(HomeOverview.class);
	}
}
