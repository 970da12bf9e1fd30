package app.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import app.locale.i;
import app.locale.t;
import app.locale.y;

import app.mms.MmsApplicationConstants;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Represents a parsed phone number.
 *
 */
public class PhoneNumber extends y implements Serializable, Parcelable {

	/**
	 * Optional digits with a leading '+', optional bracketed digits, then a body of at least four
	 * characters that starts and ends with a digit.
	 */
	public static final Pattern PHONE_PATTERN = Pattern
			.compile("(\\+??[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[ ]??[\\- \\.]*)?([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");
	public static final Pattern SEPARATED_PATTERN = Pattern.compile("(\\+?(?:\\d+[\\- ]*)*\\d+?)[^,]??");
	public static final Pattern TRAILING_PATTERN = Pattern.compile("([\\+0-9\\- ]*)]");

	public static final Creator<PhoneNumber> CREATOR = new PhoneNumberCreator();

	private final String regionCode;
	private final int type;
	private final String label;

	private String cachedInternational;

	protected PhoneNumber(Parcel in) throws i {
		// Reads in the order writeToParcel writes: number, type, label, region code. Both sides
		// must change together.
		this(in.readString(), in.readInt(), in.readString(), in.readString());
	}

	private PhoneNumber(y number, int type, String label, String regionCode) {
		super();
		b(number);
		this.regionCode = regionCode;
		this.type = type;
		this.label = label;
	}

	public PhoneNumber(String number) throws i {
		// Without a type or label, type is -1 and the label empty; the region comes from the app
		// constants.
		this(number, -1, "");
	}

	public PhoneNumber(String number, int type, String label) throws i {
		this(number, type, label, MmsApplicationConstants.getInstance().getCountryCode());
	}

	public PhoneNumber(String number, int type, String label, String regionCode) throws i {
		this(t.a().c(number, regionCode), type, label, regionCode);
	}

	public static String formatInternational(y number) {
		return t.a().a(number, t.c_2.INTERNATIONAL);
	}

	public static String formatDigitsOnly(y number) {
		String e164 = formatE164(number);
		// Drops a leading '+', e.g. "+15551234567" becomes "15551234567".
		return (e164.charAt(0) == '+') ? e164.substring(1) : e164;
	}

	public static String formatE164(y number) {
		StringBuilder b = new StringBuilder();
		t.a().a(number, t.c_2.E164, b);
		return b.toString();
	}

	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean isPhoneNumber = false;
		if (o instanceof PhoneNumber) {
			isPhoneNumber = true;
		} else if (o instanceof y) {
			isPhoneNumber = true;
		} else if (o instanceof String) {
			isPhoneNumber = true;
		}

		// Any type other than PhoneNumber, y or String is never equal.
		if (!isPhoneNumber)
			return false;

		t util = t.a();
		t.b_2 match = null;

		if (o instanceof PhoneNumber) {
			PhoneNumber number2 = (PhoneNumber) o;
			match = util.a(this, number2);
		} else if (o instanceof y) {
			if (o.equals(this))
				return true;
			y number2 = (y) o;
			match = util.a(this, number2);
		} else {
			match = util.a(this, (CharSequence) o);
		}
		// Only an EXACT_MATCH result counts as equal.
		return (match == t.b_2.EXACT_MATCH);
	}
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public String getInternationalFormat() {
		// Computed on first use and kept for the life of this instance; it is not written to the
		// parcel.
		if (cachedInternational == null)
			cachedInternational = formatInternational(this);
		return cachedInternational;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getE164Format();
	}

	public String getDigitsOnly() {
		return formatDigitsOnly(this);
	}

	public String getE164Format() {
		return formatE164(this);
	}

	public int getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(j());
		dest.writeInt(type);
		dest.writeString(label);
		dest.writeString(regionCode);
	}
}
