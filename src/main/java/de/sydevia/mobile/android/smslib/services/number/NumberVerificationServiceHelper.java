package de.sydevia.mobile.android.smslib.services.number;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;

import de.sydevia.mobile.android.smslib.model.VerifiedNumber;
import de.sydevia.mobile.android.smslib.model.VerifiedNumberList;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that keep verified numbers in preferences under "verified-numbers" as a list of
 * E.164 strings. The private constructor prevents instances.
 */
public abstract class NumberVerificationServiceHelper {
    private NumberVerificationServiceHelper() {
    }

    /**
     * Checks if a verified number is available and the number read from the apps settings has been verified.
     *
     * @param context the context for reading the application settings.
     * @return true if a number is verified (at least), false otherwise.
     */
    public static boolean hasVerifiedSenderNumber(Context context) {
        // True only when "senderNumber" is non-empty and the stored list has that exact string
        // marked verified. The preference value is used for the lookup as is.
        boolean isVerified = false;
        final SharedPreferences preferences = PreferencesHelper.getDefault(context);

        String senderNumber = preferences.getString("senderNumber", "");

        if (!TextUtils.isEmpty(senderNumber)) {
            VerifiedNumberList verifiedNumbers = readVerifiedNumbers(preferences);
            VerifiedNumber number = verifiedNumbers.get(senderNumber);

            if (number != null && number.isVerified()) {
                isVerified = true;
            }
        }

        return isVerified;
    }

    /**
     * Clears all verified numbers from the application settings.
     *
     * @param context the context to read the settings from.
     */
    @SuppressLint("CommitPrefEdits")
    public static boolean clearVerifiedNumbers(Context context) {
        // commit() writes synchronously and reports whether it succeeded. That result is returned
        // to the caller.
        Editor editor = PreferencesHelper.getDefault(context).edit();
        clearVerifiedNumbers(editor);
        return editor.commit();
    }

    /**
     * Clears all verified numbers from the application settings.
     *
     * @param editor the editor which is responsible for storing the settings
     */
    public static void clearVerifiedNumbers(Editor editor) {
        editor.remove("verified-numbers");
    }

    /**
     * Stores the numbers in the {@link VerifiedNumberList} in the applications settings without explicitly adding one number but updating the whole list.
     *
     * @param context  the context to read the settings.
     * @param numbers the numbers to store.
     */
    @SuppressLint("CommitPrefEdits")
    public static void saveVerifiedNumbers(Context context, VerifiedNumberList numbers) {
        Editor editor = PreferencesHelper.getDefault(context).edit();
        saveVerifiedNumbers(editor, numbers);
        // The write is synchronous, but its result is not returned.
        editor.commit();
    }

    /**
     * Stores the numbers in the {@link VerifiedNumberList} in the applications settings without explicitly adding one number but updating the whole list.
     *
     * @param editor  the editor which is responsible for storing the settings.
     * @param numbers the numbers to store.
     */
    public static void saveVerifiedNumbers(Editor editor, VerifiedNumberList numbers) {
        // Only verified entries are written, and the default flag is not stored. After a read,
        // every entry comes back as verified and non-default.
        ArrayList<String> verifiedNumbersE164 = new ArrayList<>(numbers.size());
        for (VerifiedNumber number : numbers) {
            if (number.isVerified() == true) {
                verifiedNumbersE164.add(number.getNumberE164());
            }
        }

        PreferencesHelper.putStringList(editor, "verified-numbers", verifiedNumbersE164);
    }

    /**
     * Adds a number to the list of verified numbers and stores it to settings.
     *
     * @param context      the context for reading/writing the number from/to settings.
     * @param verifiedNumber the number to be saved.
     */
    @SuppressLint("CommitPrefEdits")
    public static void saveVerifiedNumber(Context context, VerifiedNumber verifiedNumber) {
        SharedPreferences preferences = PreferencesHelper.getDefault(context);
        saveVerifiedNumber(preferences, verifiedNumber);
    }

    /**
     * Adds a number to the list of verified numbers and stores it to settings.
     *
     * @param preferences  the preferences for reading/writing the number from/to settings.
     * @param verifiedNumber the number to be saved.
     */
    @SuppressLint("CommitPrefEdits")
    public static void saveVerifiedNumber(SharedPreferences preferences, VerifiedNumber verifiedNumber) {
        // Nothing is written when the list already contains the number. An unverified number is
        // added here but then left out by saveVerifiedNumbers().
        VerifiedNumberList verifiedNumbers = readVerifiedNumbers(preferences);

        if (!verifiedNumbers.contains(verifiedNumber)) {
            verifiedNumbers.add(verifiedNumber);
            Editor editor = preferences.edit();
            saveVerifiedNumbers(editor, verifiedNumbers);
            editor.commit();
        }
    }


    /**
     * Reads the verified numbers from the applications settings and returns them.
     *
     * @param context the context to read the settings.
     * @return the verified numbers.
     */
    public static VerifiedNumberList readVerifiedNumbers(Context context) {
        SharedPreferences preferences = PreferencesHelper.getDefault(context);
        return readVerifiedNumbers(preferences);
    }

    /**
     * Reads the verified numbers from the applications settings and returns them.
     *
     * @param preferences the preferences to read the settings.
     * @return the verified numbers.
     */
    public static VerifiedNumberList readVerifiedNumbers(SharedPreferences preferences) {
        // Always returns a list, possibly empty. Stored strings that fail to parse as numbers are
        // skipped.
        VerifiedNumberList verifiedNumbers = new VerifiedNumberList();

        try {
            final List<String> numbersFromPreferences = PreferencesHelper.getStringList(preferences, "verified-numbers");
            for (String number : numbersFromPreferences) {
                try {
                    verifiedNumbers.add(new VerifiedNumber(number, true, false));
                } catch (NumberParseException e) {
                }
            }
        } catch (NullPointerException e) {
        }

        return verifiedNumbers;
    }

    /**
     * Deletes the given phone number from the list of verified numbers.
     *
     * @param context the context to read the settings.
     * @param number  the number to be deleted.
     */
    public static void deleteVerifiedNumber(Context context, String number) {
        final SharedPreferences preferences = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
        deleteVerifiedNumber(preferences, number);
    }

    /**
     * Deletes the given phone number from the list of verified numbers.
     *
     * @param preferences the preferences to read the settings.
     * @param number      the number to be deleted.
     */
    public static void deleteVerifiedNumber(SharedPreferences preferences, String number) {
        // Writes only when remove() reports a change, so deleting an absent number costs no
        // commit.
        VerifiedNumberList verifiedNumbers = readVerifiedNumbers(preferences);

        if (verifiedNumbers.remove(number)) {
            final Editor editor = preferences.edit();
            saveVerifiedNumbers(editor, verifiedNumbers);
            editor.commit();
        }
    }
}
