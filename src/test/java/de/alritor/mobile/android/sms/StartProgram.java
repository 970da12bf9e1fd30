package de.alritor.mobile.android.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import app.data.model.PhoneNumber2;
import app.messaging.notify.CredentialLocker;
import app.messaging.notify.PrefsUtil;
import app.sender.wizard.WizardStarterActivity;
import app.sms.ui.AppConstants;
import app.sms.ui.SmsApplication;
import de.sydevia.mobile.android.smslib.services.number.VerifiedNumbers;
import stubs.host.HostStores;
import stubs.server.ServiceStandIn;
import stubs.server.StandInAccounts;

/**
 * The start command (README): starts the program as a phone would, under Robolectric. It does the
 * host's part only (the phone's stores, the web service stand-in and the setting that points the app
 * at it), sends the launcher intent of the manifest, runs the main looper, follows the screens the
 * app opens and prints each with the texts it shows; the last one is written to target/start-screen.png.
 */
public class StartProgram {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Robolectric leaves threads running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Launches the app and follows it until a screen stays; returns the screens in order.
	 */
	public static List<Activity> launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		List<Activity> screens = new ArrayList<>();
		while (intent != null) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent() != null
					? intent.getComponent().getClassName() : launcher.activityInfo.name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			screens.add(activity);
			// A screen may route on after a wait on its own thread (the splash's minimum time).
			for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		}
		return screens;
	}

	/**
	 * The intent of the activity the app started last, checked for its class.
	 */
	public static Intent lastStarted(Class<?> expected) {
		Intent intent = null;
		for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
				i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
			intent = i;
		}
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The setting that points the app at the server: the app's debug properties file, which each start reads.
	 */
	public static void pointAt(ServiceStandIn server) throws Exception {
		Properties debug = new Properties();
		debug.setProperty("secret", AppConstants.getInstance().getPlaceholder());
		debug.setProperty(SmsAppConstants.SERVICE_HOSTS, server.httpUrl() + " " + server.httpsUrl());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
				AppConstants.getInstance().getPropertiesFileName()))) {
			debug.store(out, null);
		}
		AppConstants.properties.putAll(debug);
	}

	/**
	 * The state the set-up wizards leave: the phone's stores, the setting pointing the app at the
	 * server, the app as default SMS app with its permissions, and the user logged in with a sender
	 * number that the server holds verified.
	 */
	public static void wizardsDone(ServiceStandIn server, String user, String password, String number) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HostStores.install();
		pointAt(server);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		shadowOf(app).grantPermissions(((SmsApplication) app).getMissingPermissions().toArray(new String[0]));
		CredentialLocker.storeCredentials(app, user, password);
		StandInAccounts.addVerifiedNumber(server, user, number);
		PrefsUtil.defaultPrefs(app).edit().putString("senderNumber", number).putString("ownerPhone", number).commit();
		VerifiedNumbers.addVerifiedNumber(app, new PhoneNumber2(number, true, true));
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(application = HostApp.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {

		@Test
		public void start() throws Exception {
			HostStores.install();
			ServiceStandIn server = ServiceStandIn.start(Collections.singletonMap("user@example.org", "secret"), 10);
			server.trustInThisJvm();
			pointAt(server);
			HostStores.connect(RuntimeEnvironment.getApplication(), server);

			List<Activity> screens = launch();
			for (Activity activity : screens) {
				System.out.println("Screen: " + activity.getClass().getName()
						+ (activity.isFinishing() ? " (routes on)" : " (shown)"));
				Intent intent = activity.getIntent();
				if (intent.hasExtra(WizardStarterActivity.EXTRA_WIZARD_LIST)) {
					System.out.println("  wizard list: "
							+ Arrays.toString(intent.getStringArrayExtra(WizardStarterActivity.EXTRA_WIZARD_LIST)));
				}
				if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
					System.out.println("  title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
				}
				printTexts(activity.getWindow().getDecorView());
			}
			View shown = screens.get(screens.size() - 1).getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
			shown.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of the last screen: " + png.getAbsolutePath());
			server.stop();
		}

		private static void printTexts(View view) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  text: " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					printTexts(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
