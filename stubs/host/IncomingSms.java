/*
 * Stands for the phone's radio side of an incoming SMS: builds GSM SMS-DELIVER PDUs (3GPP TS 23.040,
 * 7-bit default alphabet or UCS-2, split with a concatenation header when long) and hands them to
 * the apps as a phone does: the SMS store's inbox gets the message (written by the default SMS app;
 * when that is not this app, the host writes it), SMS_DELIVER goes to this app only when it is the
 * default SMS app, SMS_RECEIVED to every receiver.
 */
package stubs.host;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

public final class IncomingSms {

	/** The GSM 7-bit default alphabet, indexed by septet. */
	private static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
			+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

	private static int reference;

	private IncomingSms() {
	}

	/** Delivers an SMS from the sender (a number, or a name as alphanumeric sender) to this phone. Main thread. */
	public static void deliver(Context context, String from, String body) {
		long now = System.currentTimeMillis();
		String own = context.getPackageName();
		boolean isDefault = own.equals(Telephony.Sms.getDefaultSmsPackage(context));
		byte[][] pdus = pdus(from, body, now);
		if (!isDefault) {
			ContentValues values = new ContentValues();
			values.put("address", from);
			values.put("body", body);
			values.put("date", now);
			values.put("date_sent", now / 1000 * 1000);
			values.put("read", 0);
			values.put("seen", 0);
			context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
		} else {
			Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(own);
			context.sendOrderedBroadcast(deliver.putExtra("pdus", pdus).putExtra("format", "3gpp"),
					"android.permission.BROADCAST_SMS");
		}
		Intent received = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		context.sendOrderedBroadcast(received.putExtra("pdus", pdus).putExtra("format", "3gpp"),
				"android.permission.RECEIVE_SMS");
	}

	/** The SMS-DELIVER PDUs of a message (one unless it is too long for one). */
	public static byte[][] pdus(String from, String body, long timeMillis) {
		byte[] septets = septets(body);
		if (septets != null && septets.length <= 160) {
			return new byte[][] { pdu(from, timeMillis, 0x00, septets.length, null, pack(septets)) };
		}
		byte[] ucs2 = body.getBytes(StandardCharsets.UTF_16BE);
		if (ucs2.length <= 140) {
			return new byte[][] { pdu(from, timeMillis, 0x08, ucs2.length, null, ucs2) };
		}
		int count = (ucs2.length + 133) / 134;
		int ref = ++reference & 0xff;
		byte[][] result = new byte[count][];
		for (int i = 0; i < count; i++) {
			int start = i * 134;
			int length = Math.min(134, ucs2.length - start);
			byte[] part = new byte[length];
			System.arraycopy(ucs2, start, part, 0, length);
			byte[] header = { 5, 0, 3, (byte) ref, (byte) count, (byte) (i + 1) };
			result[i] = pdu(from, timeMillis, 0x08, 6 + length, header, part);
		}
		return result;
	}

	private static byte[] pdu(String from, long timeMillis, int dcs, int userDataLength, byte[] header, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no service centre address
		out.write(header == null ? 0x04 : 0x44); // SMS-DELIVER, no more messages, user data header
		if (from.matches("\\+?[0-9]+")) {
			String digits = from.replace("+", "");
			out.write(digits.length());
			out.write(from.startsWith("+") ? 0x91 : 0x81);
			for (int i = 0; i < digits.length(); i += 2) {
				int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0f;
				out.write(high << 4 | (digits.charAt(i) - '0'));
			}
		} else {
			byte[] septets = septets(from);
			if (septets == null) {
				throw new IllegalArgumentException("not a GSM sender name: " + from);
			}
			byte[] packed = pack(septets);
			out.write((septets.length * 7 + 3) / 4);
			out.write(0xd0);
			out.write(packed, 0, packed.length);
		}
		out.write(0x00); // protocol identifier
		out.write(dcs);
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		time.setTimeInMillis(timeMillis);
		int[] fields = { time.get(Calendar.YEAR) % 100, time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
				time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), 0 };
		for (int field : fields) {
			out.write((field % 10) << 4 | field / 10);
		}
		out.write(userDataLength);
		if (header != null) {
			out.write(header, 0, header.length);
		}
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	/** The text as GSM default alphabet septets, or null if a character is not in it. */
	private static byte[] septets(String text) {
		byte[] result = new byte[text.length()];
		for (int i = 0; i < text.length(); i++) {
			int index = GSM.indexOf(text.charAt(i));
			if (index < 0 || index == 0x1b) {
				return null;
			}
			result[i] = (byte) index;
		}
		return result;
	}

	private static byte[] pack(byte[] septets) {
		byte[] out = new byte[(septets.length * 7 + 7) / 8];
		for (int i = 0; i < septets.length; i++) {
			int bit = i * 7;
			int shift = bit % 8;
			out[bit / 8] |= (byte) (septets[i] << shift);
			if (shift > 1) {
				out[bit / 8 + 1] |= (byte) ((septets[i] & 0x7f) >> (8 - shift));
			}
		}
		return out;
	}
}
