/*
 * Caches the account username and password in static fields and keeps them in encrypted
 * preferences under the keys gmxUsername and gmxPwd. storeCredentials writes both, while
 * loadCredentials reads them back. On load, loadCredentials first moves any plaintext copies found
 * in the default preferences into the encrypted store. hasCredentials checks the cache and loads
 * lazily, so getUsername and getPassword only return stored values after one of these has run.
 */
package app.messaging.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class CredentialLocker {
    private static String username;
    private static String password;

    public static String getPassword() {
        return password;
    }

    public static void storeCredentials(Context context, String username2, String password2) {
        EncryptedPreferences.EncryptedEditor editor;
        EncryptedPreferences efs = PrefsUtil.securePrefs(context);
        // If the secure store cannot be opened, the cache is blanked and nothing is written.
        if (efs == null) {
            username = "";
            password = "";
            return;
        }
        editor = efs.edit();
        if (TextUtils.isEmpty(username2)) {
            username2 = "";
        }
        username = username2;
        if (TextUtils.isEmpty(password2)) {
            password2 = "";
        }
        password = password2;
        // Spaces are stripped after assignment, so both the cache and the stored value hold the
        // stripped username; the password is kept as given.
        username = username.replace(" ", "");
        editor.putStringValue("gmxUsername", username);
        editor.putStringValue("gmxPwd", password);
        editor.commit();
        AppLogger.logVerbose("CredentialLocker", "set encrypted credentials");
    }

    public static boolean hasCredentials(Context context) {
        // Both values must be non-empty; an empty cache triggers one load from storage before
        // answering.
        boolean i = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
        if (!i) {
            loadCredentials(context);
            i = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
        }
        return i;
    }

    public static String getUsername() {
        return username;
    }

    @SuppressWarnings("deprecation")
    public static void loadCredentials(Context context) {
        SharedPreferences prefs = PrefsUtil.defaultPrefs(context);
        EncryptedPreferences efs = PrefsUtil.securePrefs(context);
        if (efs == null) {
            username = "";
            password = "";
            return;
        }
        // Either plaintext key triggers migration; a missing counterpart is copied over as an
        // empty string.
        if (prefs.contains("gmxUsername") || prefs.contains("gmxPwd")) {
            EncryptedPreferences.EncryptedEditor editor;
            SharedPreferences.Editor oldEditor;
            AppLogger.logVerbose("CredentialLocker", "migrating to encrypted credentials");
            username = prefs.getString("gmxUsername", "");
            password = prefs.getString("gmxPwd", "");
            editor = efs.edit();
            editor.putStringValue("gmxUsername", username);
            editor.putStringValue("gmxPwd", password);
            editor.commit();
            // Plaintext keys are removed only after the encrypted commit, so an interrupted
            // migration leaves the old values to retry next time.
            oldEditor = prefs.edit();
            oldEditor.remove("gmxUsername");
            oldEditor.remove("gmxPwd");
            oldEditor.commit();
        }
        // The cache is always refreshed from the encrypted store, whether or not a migration
        // happened.
        username = efs.getString("gmxUsername", "");
        password = efs.getString("gmxPwd", "");
        AppLogger.logVerbose("CredentialLocker", "loaded encrypted credentials");
    }
}
