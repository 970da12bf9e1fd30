package app.contacts2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import app.contacts.Contact;
import app.contacts.PhoneNumber;

import com.google.i18n.phonenumbers.NumberParseException;

/**
 * A helper class to query contacts.
 */
public class ContactsHelper {
	/**
	 * The columns to query for the contact.
	 */
	public static final String[] projection;
	/*
	 * Initialize projection.
	 */
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// photo_uri is only requested on API 11+; applyPhoto checks the same version, so both
			// conditions must change together.
			projection = new String[] { "_id", "number", "type", "label", "display_name", "photo_uri" };
		} else {
			projection = new String[] { "_id", "number", "type", "label", "display_name" };
		}
	}

	/**
	 * Search the contact-book for contact-information.
	 * 
	 * <p>If the contact-book returns no match, a {@link Contact} is created
	 * that only displays the number.</p>
	 * 
	 * @param context
	 *            the {@link Context} the method is called in.
	 * @param number
	 *            the phone-number to search information for.
	 * @return the found {@link Contact}, a dummy {@link Contact} that only
	 *         displays the phone-number if no match was found, or
	 *         <code>null</code> if the contacts permission is missing or the
	 *         query failed.
	 * @throws NumberParseException
	 *             if the number or a number found for it cannot be parsed.
	 */
	public static Contact lookupContact(Context context, String number) throws NumberParseException {
		// If we don't have the read contacts permission, we can't do anything
		if (!PermissionHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			// Returns null rather than a placeholder, so callers must tell a missing permission
			// apart from no match.
			return null;
		}
		// Create new PhoneNumber object
		PhoneNumber phoneNumber = new PhoneNumber(number);
		// Get URI to search for
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber.getE164Format()));
		// Do query
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		// If query failed we will return null
		if (cursor != null) {
			// The finally block closes the cursor on every path, including the early return of a
			// found contact.
			try {
				// If we got a result we will extract the data and return a new
				// Contact object
				if (cursor.moveToFirst()) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String resolvedNumber = cursor.getString(cursor.getColumnIndex("number"));
					String name = cursor.getString(cursor.getColumnIndex("display_name"));
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					String label = cursor.getString(cursor.getColumnIndex("label"));
					// For a custom type the stored label becomes the text; otherwise the type's
					// standard label is used.
					CharSequence resolvedType = Phone.getTypeLabel(context.getResources(), type, label);
					Contact contact = new Contact(id);
					contact.setName(name);
					applyPhoto(cursor, contact);
					PhoneNumber resolvedPhoneNumber = new PhoneNumber(resolvedNumber, type, resolvedType.toString());
					// Only a mobile number becomes the primary phone; any other type is just added
					// to the list.
					if (resolvedPhoneNumber.getType() == Phone.TYPE_MOBILE) {
						contact.setPrimaryPhone(resolvedPhoneNumber);
					} else {
						contact.addPhoneNumber(resolvedPhoneNumber);
					}
					cursor.close();
					return contact;
				}
				// Otherwise create a contact that only displays the number
				else {
					// Id -1 marks a contact that did not come from the contact book.
					Contact contact = new Contact(-1L);
					contact.setName(number);
					contact.addPhoneNumber(new PhoneNumber(number));
					return contact;
				}
			} finally {
				cursor.close();
			}
		}
		// Reached only when the query returned no cursor.
		return null;
	}

	/**
	 * Apply the contact photo.
	 * 
	 * @param cursor
	 *            the cursor containing the information.
	 * @param contact
	 *            the contact object to apply the information to.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void applyPhoto(Cursor cursor, Contact contact) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// getColumnIndexOrThrow throws IllegalArgumentException when the column is absent;
				// it is caught so a missing photo never fails the lookup.
				contact.setPhotoUri(cursor.getString(cursor.getColumnIndexOrThrow("photo_uri")));
			} catch (IllegalArgumentException e) {
				LogHelper.logError("ContactsHelper", "Couldn't apply contact photo", e);
			}
		}
	}
}
