/*
 * The phone's SMS and contacts stores as the app's own queries (SmsQueries) read them: an SMS that
 * arrives and the reply to the same person, written with another number format, are one
 * conversation, with the sender's name from the contacts.
 */
package stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Telephony;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;

@RunWith(RobolectricTestRunner.class)
public class PhoneStoresTest {

	@Test
	public void incomingSmsAndReplyAreOneConversation() {
		Application app = RuntimeEnvironment.getApplication();
		HostStores.install();
		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
		ContentResolver resolver = app.getContentResolver();
		ContactsStore.addContact(resolver, "Anna Lee", "+491701234567");
		IncomingSms.deliver(app, "+491701234567", "Hallo");
		ContentValues reply = new ContentValues();
		reply.put("address", "0170 1234567");
		reply.put("body", "Servus");
		resolver.insert(Telephony.Sms.Sent.CONTENT_URI, reply);

		assertEquals(1, SmsQueries.getUnreadCount(resolver));
		assertTrue(SmsQueries.findMessageId(resolver, "Hallo", "+491701234567", 0) > 0);
		long threadId = ContentUris.parseId(SmsQueries.getThreadUriForAddress(resolver, "+491701234567"));
		Cursor thread = SmsQueries.queryConversation(resolver, threadId);
		try {
			assertTrue(thread.moveToFirst());
			assertEquals(2, thread.getInt(thread.getColumnIndex("message_count")));
			assertEquals("Servus", thread.getString(thread.getColumnIndex("snippet")));
			String[] numbers = SmsQueries.getRecipientAddresses(thread, resolver, new HashMap<Long, String>());
			assertEquals(1, numbers.length);
			assertEquals("Anna Lee", SmsQueries.getContactName(app, numbers[0]));
		} finally {
			thread.close();
		}
	}
}
