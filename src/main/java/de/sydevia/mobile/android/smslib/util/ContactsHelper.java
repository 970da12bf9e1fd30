/*
 * Static helpers around the Android contacts provider: starting the show-or-create and
 * pick-contact activities, reading the number of a picked contact, and looking up a contact or
 * display name by phone number. Lookups by number turn it into its E.164 form through Phone, query
 * PhoneLookup with it and read only the first matching row. Each query's cursor is closed in a
 * finally block. When no contact matches, the result falls back to a value built from the number
 * itself.
 */
package de.sydevia.mobile.android.smslib.util;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.util.Log;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;

import de.sydevia.mobile.android.smslib.model.Contact;
import de.sydevia.mobile.android.smslib.model.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ContactsHelper {

    private static final String TAG = ContactsHelper.class.getSimpleName();
    // SUPPRESS CHECKSTYLE checkstyle:linelength
    public static final String[] PROJECTION_CONTACT_WITH_NUMBER = { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.Data.DISPLAY_NAME };
    // SUPPRESS CHECKSTYLE checkstyle:linelength
    public static final String[] PROJECTION_PHONELOOKUP = Build.VERSION.SDK_INT >= 11 ? new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI } : new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.DISPLAY_NAME };
    /**
     * Reads only the number and its type; used when resolving a picked contact.
     */
    public static final String[] PROJECTION_CONTACT_WITH_NUMBER_WITHOUT_NAME = { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE };
    public static final String[] PROJECTION_CONTACT_ONLY_NAME = { ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME };
    /**
     * Sorts by display name with the provider's localized collation, so names follow the user's
     * locale.
     */
    public static final String ORDER_BY_DISPLAY_NAME_ASC = ContactsContract.Contacts.DISPLAY_NAME
            + " COLLATE LOCALIZED ASC";
    /**
     * Keeps only phone-number rows of the Data table, since other kinds of data share the same
     * contact.
     */
    public static final String SELECTION_CONTACTS_WITH_NUMBER = ContactsContract.Data.MIMETYPE + " = '"
            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

    /**
     * Opens the show-or-create contact screen for a tel: URI; a null or empty number is logged and
     * ignored.
     */
    public static void showOrCreateContact(Context c, String numberE164) {

        if (TextUtils.isEmpty(numberE164)) {
            Log.w(TAG, "number is empty");
            return;
        }

        try {
            Intent i = new Intent();
            i.setAction(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.fromParts("tel", numberE164, null));
            // NEW_TASK is required because the context may not be an Activity, and starting an
            // activity from any other context without it fails.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);

        } catch (ActivityNotFoundException e) {
            // A device without a matching activity is logged instead of crashing the caller.
            Log.w(TAG, e);
        }

    }

    /**
     * Picks from phone-number rows, so the returned URI points at a single number rather than a
     * whole contact.
     */
    public static Intent getPickContactIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        return intent;
    }

    /**
     * Retrieves the number from a picked contact.
     * 
     * @param c
     *            the current context
     * @param contactData
     *            the result returned by the pick contact activity
     * @return the number
     */
    public static String getNumberFromPickedContact(Context c, Uri contactData) {
        // Stays null when no URI is given or the query finds no row.
        String number = null;

        if (contactData != null) {

            Cursor cur = c.getContentResolver().query(contactData,
                    ContactsHelper.PROJECTION_CONTACT_WITH_NUMBER_WITHOUT_NAME, null, null, null);
            try {
                if (cur != null && cur.moveToFirst()) {
                    number = cur
                            .getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    try {
                        // A number that toE164 rejects is returned unchanged; the finally block
                        // still closes the cursor.
                        number = app.messaging.notify.NumberUtil.toE164(number);
                    } catch (NumberFormatException e) {
                        return number;
                    }
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        return number;
    }

    /**
     * Builds a Contact from the first PhoneLookup row matching the number. Throws
     * NumberParseException when the number cannot be parsed and returns null when the provider
     * gives no cursor. When nothing matches, it returns a placeholder with id -1 whose name and
     * only phone are the number.
     */
    public static Contact getContactByNumber(Context c, String number) throws NumberParseException {

        Phone phone = new Phone(number);
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phone.getNumberE164()));
        Cursor curAdd = c.getContentResolver().query(uri, PROJECTION_PHONELOOKUP, null, null, null);
        Contact contact = null;
        if (curAdd != null) {

            try {
                if (curAdd.moveToFirst()) {

                    long id = curAdd.getLong(curAdd
                            .getColumnIndex(ContactsContract.PhoneLookup._ID));

                    String number2 = curAdd.getString(curAdd
                            .getColumnIndex(ContactsContract.PhoneLookup.NUMBER));

                    String displayName = curAdd.getString(curAdd
                            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                    int type = curAdd.getInt(curAdd
                            .getColumnIndex(ContactsContract.PhoneLookup.TYPE));

                    String label = curAdd.getString(curAdd
                            .getColumnIndex(ContactsContract.PhoneLookup.LABEL));

                    // Turns the type code and custom label into readable text from the platform's
                    // resources, the label itself for custom types.
                    CharSequence typeName = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                            c.getResources(), type, label);

                    contact = new Contact(id);
                    contact.setDisplayName(displayName);
                    applyContactPhoto(curAdd, contact);

                    Phone phone2 = new Phone(number2, type, typeName.toString());
                    // A mobile number becomes the contact's mobile phone; any other type is added
                    // to its phone list.
                    if (phone2.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        contact.setMobilePhone(phone2);
                    } else {
                        contact.addPhone(phone2);
                    }
                    curAdd.close();
                } else {
                    contact = new Contact(-1L);
                    contact.setDisplayName(number);
                    contact.addPhone(new Phone(number));
                }
            } finally {
                curAdd.close();
            }

        }

        return contact;
    }

    /**
     * The photo column is only in the projection from API 11 on, so it is read only there, and a
     * missing column is logged rather than failing the lookup.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void applyContactPhoto(Cursor curAdd, Contact contact) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            try {
                String photoUri = curAdd.getString(curAdd
                        .getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
                contact.setPhotoUri(photoUri);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Couldn't apply contact photo", e);
            }

        }
    }

    /**
     * An unparseable number comes back unchanged, and a number with no match or no cursor comes
     * back in E.164 form.
     */
    public static String getDisplayNameByNumber(Context c, String number) {
        String phoneNumberE164;
        try {
            Phone phone = new Phone(number);
            phoneNumberE164 = phone.getNumberE164();
        } catch (NumberParseException e) {
            return number;
        }

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumberE164));
        Cursor curAdd = c.getContentResolver().query(uri, PROJECTION_PHONELOOKUP, null, null, null);

        if (curAdd != null) {
            try {
                if (curAdd.moveToFirst()) {
                    return curAdd.getString(curAdd
                            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                } else {
                    return phoneNumberE164;
                }
            } finally {
                curAdd.close();
            }
        } else {
            return phoneNumberE164;
        }
    }

    /**
     * One provider query per number; the result keeps the input order and size, and duplicates are
     * looked up again.
     */
    public static List<String> getDisplayNamesByNumbers(Context c, Collection<String> numbers) {
        List<String> displayNames = new ArrayList<String>(numbers.size());

        for (String number : numbers) {
            String displayName = ContactsHelper.getDisplayNameByNumber(c, number);
            displayNames.add(displayName);
        }

        return displayNames;
    }

    /**
     * Array form of the collection overload, with the same ordering.
     */
    public static String[] getDisplayNamesByNumbers(Context c, String[] numbers) {
        return getDisplayNamesByNumbers(c, Arrays.asList(numbers)).toArray(new String[numbers.length]);
    }

}
