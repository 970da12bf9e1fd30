/*
 * Provides a process-wide data object, held in a static field that subclasses fill. It resolves
 * comma-separated or array receiver lists into number-to-display-name maps, picks a random
 * predefined message, and reads the device's first account of a fixed type to use its name as the
 * e-mail. getReceivers builds on getUniqueReceivers through the shared instance, and
 * getDevicePrimaryEmail builds on getDevicePrimaryAccount. Subclasses must supply the URL builder.
 */
package de.sydevia.mobile.android.smslib.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.services.sms.ISmsUrlBuilder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public abstract class Data {

    @Deprecated
    public static String WEB_NUMBER = "WEB.DE";

    /**
     * Stays null until a subclass assigns it; getInstance and getReceivers rely on it being set.
     */
    protected static Data instance;
    public String[] predefinedMessages;
    public String userlevel;
    public String lastRandomMessage;
    public long lastRandomMessageTimestamp;
    static String name_check;
    public boolean isPredefinedMessage = false;
    public static final boolean DEBUG = false;
    private static final String TAG = "Data";

    private String mUserAgent;

    protected Data() {

    }

    /**
     * Gibt eine Instanz der Haupt-Datenklasse zurueck. Vorsicht: Zugriff auf
     * diese Instanz hat nur die Applikation/den Prozess, in welcher/welchem das
     * Feature/die Activity / der Service / etc. aktiviert wurde.
     * @return die Datenklasse
     */
    public static Data getInstance() {
        return instance;
    }

    /**
     * @param context   der Kontext
     * @param receivers die Empfänger kommasepariert
     * @return eine Map aus Empfängernummer und dem Kontaktnamen
     */
    @Deprecated
    public Hashtable<String, String> getUniqueReceivers(final Context context, final String receivers) {
        // A null string is passed on as a null array, which yields an empty map; "a,b" is split
        // into the elements "a" and "b".
        return getUniqueReceivers(context, receivers != null ? TextUtils.split(receivers, ",") : null);
    }

    /**
     * @param context   der Kontext
     * @param receivers die Empfänger
     * @return eine Map aus Empfängernummer und dem Kontaktnamen
     */
    public Hashtable<String, String> getUniqueReceivers(final Context context, final String[] receivers) {
        // Hashtable keys are unique, so a number given twice ends up as one entry. Hashtable also
        // rejects null values, so a receiver whose lookup returns null throws, is caught below and
        // is left out.
        final Hashtable<String, String> containerHash = new Hashtable<>();
        String number;
        String displayName;
        String separatedReceiver;
        if (receivers != null) {
            for (final String element : receivers) {
                number = element;
                if (number != null) {

                    try {
                        // The lookup uses the trimmed string while the map key keeps the element
                        // as given, so " 0171" is stored with its leading space.
                        separatedReceiver = number.trim();
                        displayName = ContactsHelper.getDisplayNameByNumber(context, separatedReceiver);
                        containerHash.put(number, displayName);
                    } catch (final Exception e) {
                        // Empfänger ohne auflösbaren Namen werden übersprungen
                    }
                }
            }
        }
        return containerHash;
    }

    public CharSequence[] getReceivers(final Context context, final String receivers) {
        // Goes through the static instance rather than this, so it needs the instance set. The
        // array holds only the keys, in the Hashtable's enumeration order rather than input order.
        final Hashtable<String, String> containerHash = getInstance().getUniqueReceivers(context, receivers);
        final CharSequence[] containerArray = new CharSequence[containerHash.size()];
        final Enumeration<String> enumeration = containerHash.keys();
        int elementCounter = 0;
        while (enumeration.hasMoreElements()) {
            containerArray[elementCounter] = enumeration.nextElement();
            elementCounter++;
        }

        return containerArray;
    }

    public String getPredefinedMessage() {
        String strPredefMsg;
        try {

            // A null or empty message array makes the length access or nextInt throw, which lands
            // in the catch and returns the fixed fallback quote.
            Random randomizer = new Random(System.currentTimeMillis());
            int index = randomizer.nextInt(predefinedMessages.length);
            strPredefMsg = predefinedMessages[index];
        } catch (Exception ex) {
            ex.printStackTrace();
            strPredefMsg = "\"Das Denken ist zwar allen Menschen erlaubt, aber vielen bleibt es erspart.\" - Johann Wolfgang von Goethe";
        }
        return strPredefMsg;
    }

    /**
     * @param context der Kontext
     * @return der Account des Users
     */
    public Account getDevicePrimaryAccount(final Context context) {
        Account deviceAccount = null;
        // Only the first account of the hard-coded type is used; with none, null is returned.
        final AccountManager mManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        final Account[] accounts = mManager.getAccountsByType("com.google");
        if (accounts.length > 0) {
            deviceAccount = accounts[0];
        }
        return deviceAccount;
    }

    /**
     * @param context der Kontext
     * @return die Email-Adresse
     */
    public String getDevicePrimaryEmail(final Context context) {
        String emailaddr = null;
        final Account account = getDevicePrimaryAccount(context);
        if (account != null) {
            // The account name is returned as the e-mail; null when no account was found.
            emailaddr = account.name;
        }
        return emailaddr;
    }

    public abstract ISmsUrlBuilder getUrlBuilder();
}
