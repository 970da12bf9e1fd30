/*
 * Wraps the Android contacts provider: it builds a contact-pick intent, reads the number behind a
 * picked contact and turns phone numbers into display names. resolveDisplayName is the core
 * lookup. It checks READ_CONTACTS, normalises the number to E.164 through PhoneNumber, queries
 * PhoneLookup and falls back to a number string. resolveNames and resolveNameArray map it over
 * many numbers. Without the permission, lookups return null or the input rather than querying the
 * provider.
 */
package app.messaging.notify;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import app.contacts.Contact;
import app.contacts.PhoneNumber;

import com.google.i18n.phonenumbers.NumberParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ContactsHelper
{
    public static final String[] PHONE_PROJECTION = new String[] { Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
        Phone.DISPLAY_NAME };
    /**
     * PhoneLookup.PHOTO_URI exists only from Honeycomb on, so older devices get the same
     * projection without the photo column.
     */
    public static final String[] PHONE_LOOKUP_PROJECTION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
        new String[] { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.DISPLAY_NAME
            , PhoneLookup.PHOTO_URI } :
        new String[] { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.DISPLAY_NAME
        };
    /**
     * Projection for rows returned by the picker intent; only Phone.NUMBER is read from it in
     * getNumberFromContact.
     */
    public static final String[] CONTACT_PROJECTION = new String[] { Contacts._ID, Phone.NUMBER, Phone.TYPE };
    public static final String[] NAME_PROJECTION = new String[] { Contacts._ID, Contacts.DISPLAY_NAME };

    public static Intent createPickContactIntent()
    {
        Intent contactPickerIntent =
            new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);

        return contactPickerIntent;
    }

    /**
     * Delegates to the contacts2 helper; a number that cannot be parsed surfaces as
     * NumberParseException to the caller.
     */
    public static Contact getContactCipherInfo(Context context, String number) throws NumberParseException
    {
        return app.contacts2.ContactsHelper.lookupContact(context, number);
    }

    /**
     * Get the selected phone number from the picker.
     */
    public static String getNumberFromContact(Context context, Uri contactUri)
    {
        // Without READ_CONTACTS the provider query would be refused, so the method returns null up
        // front.
        if (!SmsUtils.hasPermission(context, Manifest.permission.READ_CONTACTS))
        {
            return null;
        }
        if (contactUri == null)
        {
            // no contact specified
            return null;
        }
        String number = null;
        // The query may return null or an empty cursor; both cases lead to a null result below.
        Cursor cursor = context.getContentResolver().query(contactUri, CONTACT_PROJECTION, null, null, null);

        try
        {
            if (cursor == null || !cursor.moveToFirst())
            {
                return null;
            }
            // The raw number is stored before formatting, so if formatLocal throws
            // NumberFormatException the raw string is still returned.
            number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            number = NumberUtil.formatLocal(number);
        } catch (NumberFormatException e)
        {
            // bad numbers are returned unformatted
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return number;
    }

    /**
     * Resolves a set of numbers into a list of display names
     */
    public static List<String> resolveNames(Context context, Collection<String> numbers)
    {
        // numbers must not be null; the result keeps the iteration order of the collection, one
        // name per number.
        List<String> out = new ArrayList<String>(numbers.size());

        for (String number : numbers)
        {
            out.add(resolveDisplayName(context, number));
        }

        return out;
    }

    /**
     * Resolves a set of numbers into a list of display names
     */
    public static String[] resolveNameArray(Context context, String[] numbers)
    {
        // The output array has the same length and order as the input, so index i of the result
        // names numbers[i].
        return resolveNames(context, Arrays.asList(numbers)).toArray(new String[numbers.length]);
    }

    /**
     * Resolve number into display name
     */
    public static String resolveDisplayName(Context context, String number)
    {
        // Without the permission the caller's string comes back unchanged, so callers can always
        // display the result.
        if (!SmsUtils.hasPermission(context, Manifest.permission.READ_CONTACTS))
        {
            return number;
        }
        try
        {
            // From here on number holds the E.164 form; a parse failure returns the caller's
            // original string instead.
            number = new PhoneNumber(number).getE164Format();
        } catch (NumberParseException apiException)
        {
            // ignore
            return number;
        }
        // The number is URI-encoded because a leading '+' or other symbols must survive as a
        // single path segment of the filter URI.
        Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(contactUri, PHONE_LOOKUP_PROJECTION, null, null, null);

        if (cursor != null)
        {
            try
            {
                // Only the first matching row is used; if several contacts share the number, the
                // provider's first row wins.
                if (cursor.moveToFirst())
                {
                    int index = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
                    String contactName = cursor.getString(index);
                    return contactName;
                }
            } finally
            {
                cursor.close();
            }
        }
        // Reached when no contact matches or the cursor is null; this returns the E.164 form, not
        // the original input string.
        return number;
    }

    public static void showOrCreateContact(Context context, String num)
    {
        // An empty or null number would produce a useless tel: URI, so the call is logged and
        // dropped.
        if (TextUtils.isEmpty(num))
        {
            AppLogger.logWarn("ContactsHelper", "number is empty");
            return;
        }

        Intent intent=new Intent();
        // The contacts app handles this action by showing the existing contact for the number or
        // offering to create one.
        intent.setAction("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
        intent.addCategory("android.intent.category.DEFAULT");
        Uri data = Uri.fromParts("tel", num, null);
        intent.setData(data);
        // NEW_TASK is required because context may be a non-Activity context, which cannot start
        // activities otherwise.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            // A device without a handler for the action throws ActivityNotFoundException; it is
            // only logged.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e)
        {
            AppLogger.logInfoWithError("ContactsHelper", e);
        }
    }
}
