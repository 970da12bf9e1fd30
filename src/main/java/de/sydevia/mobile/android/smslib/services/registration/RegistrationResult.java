/*
 * Holds the outcome of a registration request and turns it into a list of phone numbers with
 * registered flags. The requested numbers, together with a mode set by the issuing action, decide
 * how numbers missing from the server's reply are reported. The numbers are saved to and restored
 * from the state bundle under "numberToCheck".
 */
package de.sydevia.mobile.android.smslib.services.registration;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import app.data.model.PhoneNumber;
import app.data.model.PhoneNumberList;
import app.messaging.notify.AppLogger;
import app.messaging.notify.NumberUtil;

import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.ServiceErrors;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationResult extends AbstractServiceResponse<RegistrationCommand> {

  private String[] numbers;
  // 1: server result only; 2 and 3: requested numbers are reported as well
  private byte mode = 1;

  public RegistrationResult(Parcelable parcelable) {
    super(parcelable);
  }

  public RegistrationResult(RegistrationCommand httpOperation) {
    super(httpOperation);
  }

  @Override
  protected RegistrationCommand parseAction(String action) {
    return RegistrationCommand.fromAction(action);
  }

  public void setMode(byte mode) {
    // Any value outside 1 to 3 falls back to mode 1.
    if (mode == 1 || mode == 2 || mode == 3) {
      this.mode = mode;
    }
    else {
      this.mode = 1;
    }
  }

  @Override
  public void onRestoreState(Bundle extras) {
    numbers = extras.getStringArray("numberToCheck");
  }

  public void setNumbers(String[] numbers) {
    this.numbers = numbers;
  }

  @Override
  public void onSaveState(Bundle extras) {
    extras.putStringArray("numberToCheck", numbers);
  }

  @Override
  protected void onResponseReceived() {
    // A 204 No Content reply is treated as a failure, with the error derived from the status.
    if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
      success = false;
      resolveErrorFromStatus();
    }
  }

  public PhoneNumberList getRegistrations() {
    final PhoneNumberList phoneNumbers = new PhoneNumberList(1);
    // On failure the list holds at most one entry: when a single number was requested and the
    // error is not-found, that number is listed as unregistered.
    if (!success) {
      if (numbers != null && numbers.length == 1
          && (getError() == ServiceErrors.phoneNumberNotFoundCompact ||
          getError() == ServiceErrors.phoneNumberNotFound)) {
        phoneNumbers.add(new PhoneNumber(NumberUtil.toE164(numbers[0]), false));
      }
      return phoneNumbers;
    }

    if (TextUtils.isEmpty(body)) {
      // Success without a body marks every requested number as registered in modes 2 and 3, or the
      // lone number in mode 1; for example, mode 3 with ["a","b"] lists both as registered.
      if (numbers != null && (mode == 2 || mode == 3)) {
        phoneNumbers.ensureCapacity(numbers.length);
        for (String field : numbers) {
          phoneNumbers.add(new PhoneNumber(NumberUtil.toE164(field), true));
        }
      }
      else if (numbers != null && numbers.length == 1) {
        phoneNumbers.add(new PhoneNumber(NumberUtil.toE164(numbers[0]), true));
      }
      return phoneNumbers;
    }

    try {
      final JSONObject json = new JSONObject(body);
      final JSONArray nums =
          json.getJSONArray(PhoneNumber.RegistrationKey.registration.name());
      phoneNumbers.ensureCapacity(nums.length());
      for (int i = 0; i < nums.length(); ++i) {
        final JSONObject item = nums.getJSONObject(i);
        // Entries without a phone number get the "???" placeholder and are skipped; a missing
        // registered flag counts as false.
        final String number = item.optString(PhoneNumber.RegistrationKey.phoneNumber.name(), "???");
        final boolean enabled = item.optBoolean(PhoneNumber.RegistrationKey.registered.name(), false);
        AppLogger.logVerbose("RegistrationServiceResponse", "getRegistration " + number);
        if (!number.equals("???")) {
          phoneNumbers.add(new PhoneNumber(NumberUtil.toE164(number), enabled));
        }
      }
      // Example: in mode 3 with request ["a","b"], a reply listing only "a" as registered gives
      // "a" true and adds "b" as false; in mode 2, "b" would be added as true.
      if (numbers != null && mode != 1) {
        // numbers missing from the server result count as registered only in mode 2
        final boolean flag = mode == 2;
        phoneNumbers.ensureCapacity(numbers.length);
        for (String field : numbers) {
          final String number = NumberUtil.toE164(field);
          if (!phoneNumbers.containsNumber(number)) {
            phoneNumbers.add(new PhoneNumber(number, flag));
          }
        }
      }
    } catch (JSONException e) {
      // A malformed body or a missing registration array is only logged, and the entries added
      // before the failure are returned.
      AppLogger.logInfoWithError("RegistrationServiceResponse", e);
    }

    return phoneNumbers;
  }

}
