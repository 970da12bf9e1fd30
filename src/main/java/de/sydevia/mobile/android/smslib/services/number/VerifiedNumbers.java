/*
 * Stores the device's verified phone numbers in shared preferences as a string list of E.164
 * numbers under one key. Each read-modify-write loads the whole list, changes it in memory,
 * rewrites it through writeVerifiedNumbers and commits synchronously. The methods that take an
 * Editor leave the commit to the caller. isSenderVerified checks the stored "senderNumber"
 * preference against this list.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import app.data.model.PhoneNumber2;
import app.data.model.PhoneNumberList2;
import app.messaging.notify.PrefsUtil;
import com.google.i18n.phonenumbers.NumberParseException;

import java.util.ArrayList;
import java.util.List;

public abstract class VerifiedNumbers {

  public static PhoneNumberList2 loadVerifiedNumbers(final SharedPreferences sharedPreferences) {
    final PhoneNumberList2 phoneNumbers = new PhoneNumberList2();
    // An entry that fails to parse is skipped. A NullPointerException ends loading and returns
    // whatever was parsed so far, which may be an empty list.
    try {
      final List<String> verifiedNumbers =
          PrefsUtil.getStringList(sharedPreferences, VERIFIED_NUMBERS);
      for (String number : verifiedNumbers) {
        try {
          phoneNumbers.add(new PhoneNumber2(number, true, false));
        } catch (NumberParseException e) {
        }
      }
    } catch (NullPointerException nep) {
    }
    return phoneNumbers;
  }

  public static void addVerifiedNumber(Context context, PhoneNumber2 phoneNumber) {
    addVerifiedNumber(PrefsUtil.defaultPrefs(context), phoneNumber);
  }

  public static void saveVerifiedNumbers(final Context context,
      final PhoneNumberList2 phoneNumbers) {
    final SharedPreferences sharedPreferences = PrefsUtil.defaultPrefs(context);
    final Editor edit = sharedPreferences.edit();
    writeVerifiedNumbers(edit, phoneNumbers);
    // commit writes synchronously; its boolean result is discarded here.
    edit.commit();
  }

  public static void removeVerifiedNumber(Context context, String phoneNumber) {
    removeVerifiedNumber(context.getSharedPreferences("preferences", 0), phoneNumber);
  }

  public static void clearVerifiedNumbers(Editor sharedPreferencesEditor) {
    // Only stages the removal; nothing is stored until the caller commits the editor.
    sharedPreferencesEditor.remove(VERIFIED_NUMBERS);
  }

  public static void writeVerifiedNumbers(Editor sharedPreferencesEditor,
      PhoneNumberList2 phoneNumbers) {
    // Only numbers whose isVerified() is true are written, in E.164 form, so unverified entries
    // are dropped on every write; the editor is not committed here.
    final ArrayList<String> verifiedNumbers = new ArrayList<String>(phoneNumbers.size());
    for (PhoneNumber2 number : phoneNumbers) {
      if (number.isVerified()) {
        verifiedNumbers.add(number.getE164Format());
      }
    }
    PrefsUtil.putStringList(sharedPreferencesEditor, VERIFIED_NUMBERS, verifiedNumbers);
  }

  public static void addVerifiedNumber(SharedPreferences sharedPreferences,
      PhoneNumber2 phoneNumber) {
    final PhoneNumberList2 phoneNumbers = loadVerifiedNumbers(sharedPreferences);
    // A number already in the list leaves preferences untouched. Otherwise the whole list is
    // rewritten, so the new number is kept only if it reports itself verified.
    if (!phoneNumbers.contains(phoneNumber)) {
      phoneNumbers.add(phoneNumber);
      final Editor sharedPreferencesEditor = sharedPreferences.edit();
      writeVerifiedNumbers(sharedPreferencesEditor, phoneNumbers);
      sharedPreferencesEditor.commit();
    }
  }

  public static void removeVerifiedNumber(SharedPreferences sharedPreferences, String phoneNumber) {
    final PhoneNumberList2 phoneNumbers = loadVerifiedNumbers(sharedPreferences);
    // Preferences are rewritten only when the list reported a removal.
    final boolean remove = phoneNumbers.remove(phoneNumber);
    if (remove) {
      final Editor sharedPreferencesEditor = sharedPreferences.edit();
      writeVerifiedNumbers(sharedPreferencesEditor, phoneNumbers);
      sharedPreferencesEditor.commit();
    }
  }

  public static boolean clearVerifiedNumbers(Context context) {
    final SharedPreferences sharedPreferences = PrefsUtil.defaultPrefs(context);
    final Editor sharedPreferencesEditor = sharedPreferences.edit();
    clearVerifiedNumbers(sharedPreferencesEditor);
    // Returns whether the commit succeeded.
    return sharedPreferencesEditor.commit();
  }

  private static final String VERIFIED_NUMBERS = "verified-numbers";

  public static boolean isSenderVerified(Context context) {
    final SharedPreferences sharedPreferences = PrefsUtil.defaultPrefs(context);
    // An absent or empty "senderNumber" preference counts as not verified, and the list is not
    // loaded.
    final String preferredSenderNumber = sharedPreferences.getString("senderNumber", "");
    if (TextUtils.isEmpty(preferredSenderNumber))
      return false;

    final PhoneNumberList2 verifiedNumbers = loadVerifiedNumbers(sharedPreferences);
    final PhoneNumber2 findNumber = verifiedNumbers.findNumber(preferredSenderNumber);
    // The sender must be found in the list, and the found entry must also report itself verified.
    return findNumber != null && findNumber.isVerified();
  }

  public static PhoneNumberList2 getVerifiedNumbers(Context context) {
    return loadVerifiedNumbers(PrefsUtil.defaultPrefs(context));
  }
}
