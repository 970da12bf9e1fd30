/*
 * Keeps a username and password in static fields shared by the whole process, backed by the
 * encrypted preferences from PrefsUtil. hasCredentials loads from storage only when either value
 * is empty. loadCredentials first moves any values still held in plain preferences into the
 * encrypted store, then reads them. When no encrypted store is available, both values are reset to
 * empty strings and nothing is written.
 */
package de.sydevia.mobile.android.smslib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.messaging.notify.EncryptedPreferences;
import app.messaging.notify.PrefsUtil;

/**
 * Supports storing of credentials in an encrypted way. Username and password
 * are loaded from the secured preferences when none are held yet. Calls to
 * {@link CredentialLocker#setCredentials(Context, String, String)} will update
 * the username and password.
 */
public class CredentialLocker {

    private static final String TAG = CredentialLocker.class.getSimpleName();

    /**
     * Null until loadCredentials or setCredentials runs, and the getters then return null.
     */
    private static String username;
    private static String password;

    public static boolean hasCredentials(Context c) {
        boolean hasCredentials = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);

        // Reloads only when a value is missing, so filled fields avoid reading storage on each
        // call.
        if (!hasCredentials) {
            loadCredentials(c);
            hasCredentials = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
        }

        return hasCredentials;
    }

    public static void loadCredentials(Context c) {

        SharedPreferences settings = PrefsUtil.defaultPrefs(c);
        EncryptedPreferences secured = PrefsUtil.securePrefs(c);

        if (secured == null) {
            username = "";
            password = "";
        } else {

            // Plain values are copied to the encrypted store and committed before they are removed
            // from the plain preferences.
            if (settings.contains("gmxUsername")
                    || settings.contains("gmxPwd")) {
                // migrate to encrypted credentials
                Log.d(TAG, "migrating to encrypted credentials");
                username = settings.getString("gmxUsername", "");
                password = settings.getString("gmxPwd", "");

                EncryptedPreferences.EncryptedEditor sEdit = secured.edit();
                sEdit.putString("gmxUsername", username);
                sEdit.putString("gmxPwd", password);
                sEdit.commit();

                SharedPreferences.Editor edit = settings.edit();
                edit.remove("gmxUsername");
                edit.remove("gmxPwd");
                edit.commit();
            }

            // Read back from the encrypted store, so migrated and already-encrypted values take
            // the same path.
            username = secured.getString("gmxUsername", "");
            password = secured.getString("gmxPwd", "");

            Log.d(TAG, "loaded encrypted credentials");
        }
    }

    public static void setCredentials(Context c, String username, String password) {
        EncryptedPreferences secured = PrefsUtil.securePrefs(c);

        if (secured == null) {
            // Without an encrypted store the held values are cleared rather than kept unsaved.
            CredentialLocker.username = "";
            CredentialLocker.password = "";
        } else {

            EncryptedPreferences.EncryptedEditor edit = secured.edit();

            // Null or empty input is stored as an empty string, and spaces are stripped from the
            // username, so " a b " is saved as "ab".
            CredentialLocker.username = TextUtils.isEmpty(username) ? "" : username;
            CredentialLocker.password = TextUtils.isEmpty(password) ? "" : password;

            CredentialLocker.username = CredentialLocker.username.replace(" ", "");

            edit.putString("gmxUsername", CredentialLocker.username);
            edit.putString("gmxPwd", CredentialLocker.password);
            edit.commit();

            Log.d(TAG, "set encrypted credentials");
        }
    }

    /**
     * Returns the current username.
     * 
     * @return the username
     */
    public static String getUsername() {
        return username;
    }

    /**
     * Returns the current password.
     * 
     * @return the password
     */
    public static String getPassword() {
        return password;
    }

}
