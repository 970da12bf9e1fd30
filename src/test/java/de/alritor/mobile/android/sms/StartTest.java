package de.alritor.mobile.android.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.sender.wizard.WizardStarterActivity;
import de.alritor.mobile.android.sms.activities.Splashscreen;
import de.alritor.mobile.android.sms.activities.wizards.DefaultSmsAppWizardGmx;
import de.alritor.mobile.android.sms.activities.wizards.LoginWizardGMX;
import de.alritor.mobile.android.sms.activities.wizards.LoginWizardSender;
import de.alritor.mobile.android.sms.activities.wizards.LoginWizardVerification;
import de.alritor.mobile.android.sms.activities.wizards.PermissionWizardGmx;
import de.alritor.mobile.android.sms.activities.wizards.StartWizards;

/**
 * The launcher start of a new user: the splash screen sends them to the wizard starter with every
 * set-up wizard, and the starter opens the first one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class StartTest {

	@Test
	public void newUserIsSentToTheWizards() throws Exception {
		final Activity splash = Robolectric.buildActivity(Splashscreen.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The splash waits its minimum time (1 s) on a background thread, then routes on the main looper.
		for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(splash.isFinishing());

		final Intent wizards = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartWizards.class.getName(), wizards.getComponent().getClassName());
		assertEquals(WizardStarterActivity.START_WIZARDS_ACTION, wizards.getAction());
		assertArrayEquals(new String[] { DefaultSmsAppWizardGmx.class.getName(), PermissionWizardGmx.class.getName(),
				LoginWizardGMX.class.getName(), LoginWizardSender.class.getName(), LoginWizardVerification.class.getName() },
				wizards.getStringArrayExtra(WizardStarterActivity.EXTRA_WIZARD_LIST));

		final Activity starter = Robolectric.buildActivity(StartWizards.class, wizards).setup().get();
		assertTrue(starter.isFinishing());
		assertEquals(DefaultSmsAppWizardGmx.class.getName(),
				shadowOf(starter).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRotationDuringTheSplashOpensTheNextScreenOnce() throws Exception {
		// the extra wait keeps the first screen's waiter running past the rotation
		Robolectric.buildActivity(Splashscreen.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).putExtra("addWaitTime", 3000L)).setup().recreate();
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		final Application app = RuntimeEnvironment.getApplication();
		assertEquals(StartWizards.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
