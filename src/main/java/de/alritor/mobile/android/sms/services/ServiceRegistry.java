/*
 * Builds the app's shared registry by calling the inherited registerService once per service in
 * the constructor, each call passing a service class followed by the action constants to pair with
 * it. All registration runs inside the constructor, so the registry is fully filled before
 * INSTANCE is assigned.
 */
package de.alritor.mobile.android.sms.services;

import de.sydevia.mobile.android.smslib.services.ServiceActionRegistry;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;

/**
 * the service registry of the sms app
 *
 */
public class ServiceRegistry extends ServiceActionRegistry {

    /**
     * Created eagerly when the class loads. The constructor is public, so any further instance
     * repeats every registration below.
     */
    public static final ServiceRegistry INSTANCE = new ServiceRegistry();

    public ServiceRegistry() {

        // The class registered here comes from this package, while its action constants are read
        // from the library's SmsSendService. That class is therefore paired with the library's
        // billing, authentication, send, capability, tariff and user-type actions.
        registerService(GmxSMSSendService.class,
            SmsSendService.billingAccountAction,
            SmsSendService.authenticationAction,
            SmsSendService.sendSmsAction,
            SmsSendService.smsCapabilitiesAction,
            SmsSendService.smsTarifAction,
            SmsSendService.userTypeAction);

        // Six verification actions: checking, submitting and verifying a number, listing numbers,
        // choosing a default and deleting one.
        registerService(
            NumberVerificationService2.class,
            NumberVerificationService2.CHECK_NUMBER_ACTION,
            NumberVerificationService2.DELETE_NUMBER_ACTION,
            NumberVerificationService2.GET_NUMBERS_ACTION,
            NumberVerificationService2.SET_DEFAULT_NUMBER_ACTION,
            NumberVerificationService2.SUBMIT_NUMBER_ACTION,
            NumberVerificationService2.VERIFY_NUMBER_ACTION);

        registerService(
            FreeMessageService.class,
            FreeMessageService.ACTION_FETCH_MESSAGE,
            FreeMessageService.ACTION_CONFIRM_MESSAGE_RETRIEVAL,
            FreeMessageService.ACTION_CREATE_MESSAGE,
            FreeMessageService.ACTION_FETCH_NEW_MESSAGES);

        registerService(BlacklistService.class, BlacklistService.addEntryAction, BlacklistService.fetchListAction, BlacklistService.removeEntryAction);

        registerService(RegistrationService.class, RegistrationService.checkRegistrationAction, RegistrationService.registerDeviceAction, RegistrationService.unregisterDeviceAction);

        // Actions from two sources go to one service here. Three come from the library's
        // BackgroundActivityService, and openPopupAction comes from this package's subclass of it.
        registerService(BackgroundActivityService.class, BackgroundActivityService.updateContactsAction, BackgroundActivityService.sendFreeMessageAction, BackgroundActivityService.sendOutboxAction, BackgroundActivityService.openPopupAction);

        // Registers the update service for both its pull and its push action.
        registerService(ApplicationUpdateService.class, ApplicationUpdateService.ACTION_PULL, ApplicationUpdateService.ACTION_PUSH);
    }
}
