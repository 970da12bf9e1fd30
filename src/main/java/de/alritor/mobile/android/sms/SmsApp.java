package de.alritor.mobile.android.sms;

import app.data.model.QueryMap;
import app.messaging.notify.CipherHolder;
import app.share.intent.PageLauncher;
import app.sms.ui.AppConstants;
import app.sms.ui.ComponentClasses;
import app.sms.ui.SmsApplication;
import de.alritor.mobile.android.sms.activities.ActivityClassProvider;
import de.alritor.mobile.android.sms.services.GmxSmsServiceDefaults;
import de.alritor.mobile.android.sms.services.ServiceErrorMessages;
import de.alritor.mobile.android.sms.services.ServiceRegistry;
import de.alritor.mobile.android.sms.tools.GmxCredentialFormatValidator;
import de.alritor.mobile.android.sms.ui.CapabilitiesPopup;
import de.sydevia.mobile.android.smslib.services.ServiceActionRegistry;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;

/**
 * The application: hands the library this app's screens, services, constants, quota and statistics.
 */
public class SmsApp extends SmsApplication {

	static {
		// Installs the app data before SmsApplication's constructor reads AbstractContactResolver.
		GmxSmsServiceDefaults.reset();
	}

	@Override
	public ComponentClasses getComponentClasses() {
		return ActivityClassProvider.INSTANCE;
	}

	@Override
	public ServiceActionRegistry createServiceHandler() {
		return ServiceRegistry.INSTANCE;
	}

	@Override
	protected AppConstants.AppConstantsCreator createDebugConfig() {
		return new SmsAppConstants.Creator();
	}

	@Override
	protected QueryMap createEventLogger() {
		return new CapabilitiesPopup();
	}

	@Override
	protected PageLauncher createDataStore() {
		return new PageLauncher(this);
	}

	/**
	 * Adds the app's texts for billing-account errors to the library's, and sets the cipher that
	 * turns the stored user name into the login name.
	 */
	@Override
	protected void onPostInit() {
		ServiceErrorFactory.registerHandler(new ServiceErrorMessages());
		CipherHolder.setCipher(new GmxCredentialFormatValidator());
	}
}
