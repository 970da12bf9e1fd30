/*
 * Handles registration intents. It maps the intent action to a command, reads the phone-number
 * extras, builds the matching register, unregister or check action and runs it through the base
 * service, which broadcasts responses under responseAction. The static action and extra keys are
 * filled by initKeys, which the constructor calls, so they stay null until a service instance
 * exists or initKeys has run.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import android.content.Intent;
import android.os.Bundle;

import app.sms.ui.AppConstants;
import app.sms.ui.SmsApplication;
import app.messaging.notify.AppLogger;
import app.messaging.notify.MultiMessageException;
import app.messaging.notify.NumberUtil;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.BaseRequest;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class RegistrationService extends AbstractService<RegistrationCommand, RegistrationResult> {

  public static String checkRegistrationAction;
  public static String registerDeviceAction;
  public static String unregisterDeviceAction;
  public static String responseAction;
  public static String phoneNumberExtra;
  public static String phoneNumbersExtra;
  public static String gcmTokenExtra;

  /**
   * The keys come from the command strings and the app's extra and action prefixes, so they match
   * whatever AppConstants reports at the time this runs.
   */
  public static void initKeys() {
    checkRegistrationAction = RegistrationCommand.CHECK_REGISTRATION.toString();
    registerDeviceAction = RegistrationCommand.REGISTER_DEVICE.toString();
    unregisterDeviceAction = RegistrationCommand.UNREGISTER_DEVICE.toString();
    final AppConstants i = AppConstants.getInstance();
    phoneNumberExtra = i.getExtraPrefix() + "PHONE_NUMBER";
    phoneNumbersExtra = i.getExtraPrefix() + "PHONE_NUMBERS";
    gcmTokenExtra = i.getExtraPrefix() + "GCM_TOKEN";
    responseAction = i.actionOf("RegistrationService.BROADCAST_SERVICE_RESPONSE");
  }

  public RegistrationService() {
    initKeys();
  }

  @Override
  protected boolean shouldBroadcastResponses() {
    return true;
  }

  @Override
  protected String getBroadcastAction() {
    return RegistrationService.responseAction;
  }

  @Override
  protected void processIntent(Intent intent) {
    AppLogger.logVerbose("RegistrationService", intent.toString());
    final RegistrationCommand command =
        RegistrationCommand.fromAction(intent.getAction());
    // An intent with an unrecognised action is dropped without running anything.
    if (command == null) {
      return;
    }
    final Bundle extras = intent.getExtras();

    // Stays empty when the intent carries no single-number extra.
    String number = "";
    final List<BaseRequest<RegistrationCommand, RegistrationResult>> actions =
        new ArrayList<BaseRequest<RegistrationCommand, RegistrationResult>>();
    if (extras.containsKey(RegistrationService.phoneNumberExtra)) {
      number = extras.getString(RegistrationService.phoneNumberExtra);
      try {
        // If national formatting fails, a crash report is filed with the command and the number,
        // and processing continues with the number as received.
        number = NumberUtil.formatNational(number);
      } catch (NumberFormatException nfe) {
        final MultiMessageException e = new MultiMessageException(nfe);
        e.addMessage("RegistrationServiceAction=" + command);
        e.addMessage("number=" + number);
        ((SmsApplication) getApplication()).reportCrash(e, new String[0]);
      }
    }
    switch (command) {
    case REGISTER_DEVICE:
      actions.add(new RegisterDeviceAction(this, number,
          extras.getString(RegistrationService.gcmTokenExtra)));
      break;
    case UNREGISTER_DEVICE:
      actions.add(new UnregisterDeviceAction(this, number));
      break;
    case CHECK_REGISTRATION:
      final String[] numbers =
          extras.getStringArray(RegistrationService.phoneNumbersExtra);
      // Without a number array, only the single number is checked; with one, the owner number and
      // every listed number are first formatted nationally.
      if (numbers == null) {
        actions.add(new CheckRegistrationAction(this, number));
      }
      else {
        final String me =
            NumberUtil.formatNational(extras.getString(AbstractService.ownerPhoneNumberExtra));
        actions.add(new CheckRegistrationAction(this, me,
            NumberUtil.formatAllNational(numbers)));
      }
      break;
    default:
      break;
    }
    // The list holds at most one action, and it is empty for commands that have no branch above.
    executeActions(actions);
  }

}
