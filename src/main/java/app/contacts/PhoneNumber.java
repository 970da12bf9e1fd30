/*
 * Wraps a libphonenumber number parsed from text against a region code, which defaults to the app
 * constants' country code, and keeps the raw text, a type and a label beside it. Parsing happens
 * once in the constructors and throws NumberParseException on bad input. The formatters turn the
 * parsed fields into international, E.164 or digits-only text, and the international form is
 * cached. Equality asks the library for an exact match. Parcels carry the raw text, type, label
 * and region, and the Parcel constructor parses them again.
 */
package app.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import app.mms.MmsApplicationConstants;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Represents a parsed phone number.
 *
 */
public class PhoneNumber extends Phonenumber.PhoneNumber implements Serializable, Parcelable {

	/**
	 * Optional leading digits with an optional plus, an optional parenthesised digit group, then
	 * at least four characters that start and end with a digit, with digits, dashes, spaces or
	 * dots between them.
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

	/**
	 * Reads raw text, type, label and region in the same order writeToParcel writes them, then
	 * parses the text again, so both sides must change together.
	 */
	protected PhoneNumber(Parcel in) throws NumberParseException {
		this(in.readString(), in.readInt(), in.readString(), in.readString());
	}

	/**
	 * mergeFrom copies the parsed fields into this object, so library calls that take this
	 * instance see the parsed number.
	 */
	private PhoneNumber(Phonenumber.PhoneNumber number, int type, String label, String regionCode) {
		super();
		mergeFrom(number);
		this.regionCode = regionCode;
		this.type = type;
		this.label = label;
	}

	/**
	 * A bare number gets type -1 and an empty label.
	 */
	public PhoneNumber(String number) throws NumberParseException {
		this(number, -1, "");
	}

	public PhoneNumber(String number, int type, String label) throws NumberParseException {
		this(number, type, label, MmsApplicationConstants.getInstance().getCountryCode());
	}

	/**
	 * parseAndKeepRawInput keeps the original text, which writeToParcel sends instead of a
	 * formatted form.
	 */
	public PhoneNumber(String number, int type, String label, String regionCode) throws NumberParseException {
		this(PhoneNumberUtil.getInstance().parseAndKeepRawInput(number, regionCode), type, label, regionCode);
	}

	public static String formatInternational(Phonenumber.PhoneNumber number) {
		return PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
	}

	public static String formatDigitsOnly(Phonenumber.PhoneNumber number) {
		String e164 = formatE164(number);
		// E.164 text starts with '+', so "+15550100" becomes "15550100".
		return (e164.charAt(0) == '+') ? e164.substring(1) : e164;
	}

	public static String formatE164(Phonenumber.PhoneNumber number) {
		StringBuilder b = new StringBuilder();
		PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164, b);
		return b.toString();
	}

	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only EXACT_MATCH counts as equal; weaker library matches such as NSN_MATCH return false. A
	 * String argument is parsed and compared by the library.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isPhoneNumber = false;
		if (o instanceof PhoneNumber) {
			isPhoneNumber = true;
		} else if (o instanceof Phonenumber.PhoneNumber) {
			isPhoneNumber = true;
		} else if (o instanceof String) {
			isPhoneNumber = true;
		}

		// Any type other than PhoneNumber, Phonenumber.PhoneNumber or String is never equal.
		if (!isPhoneNumber)
			return false;

		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		PhoneNumberUtil.MatchType match = null;

		if (o instanceof PhoneNumber) {
			PhoneNumber number2 = (PhoneNumber) o;
			match = util.isNumberMatch(this, number2);
		} else if (o instanceof Phonenumber.PhoneNumber) {
			if (o.equals(this))
				return true;
			Phonenumber.PhoneNumber number2 = (Phonenumber.PhoneNumber) o;
			match = util.isNumberMatch(this, number2);
		} else {
			match = util.isNumberMatch(this, (String) o);
		}
		return (match == PhoneNumberUtil.MatchType.EXACT_MATCH);
	}
	@Override
	public int hashCode() {
		// Folds the 64-bit national number into an int and mixes in the country code; raw text,
		// type and label do not affect it.
		long national = getNationalNumber();
		return 31 * getCountryCode() + (int) (national ^ (national >>> 32));
	}

	public String getInternationalFormat() {
		// Formatted on the first call and reused on every later call.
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
		dest.writeString(getRawInput());
		dest.writeInt(type);
		dest.writeString(label);
		dest.writeString(regionCode);
	}
}
