package de.sydevia.mobile.android.smslib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Represents a phone number and can be read and written to parcel.
 * <br>Additionally stores the type and the typeName of the phone number.
 */
public class Phone extends Phonenumber.PhoneNumber implements Serializable, Parcelable {

	private static final long serialVersionUID = -4312672227832442424L;

	public static final Pattern PATTERN_BASIC = Pattern
			.compile("(\\+??[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[ ]??[\\- \\.]*)?([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");
	public static final Pattern PATTERN_ANY = Pattern
			.compile("(\\+?(?:\\d+[\\- ]*)*\\d+?)[^,]??");
	public static final Pattern PATTERN_ANY_DIGITS = Pattern
			.compile("([\\+0-9\\- ]*)]");

	/*------------------
	 * static 
	 -------------------*/

	public static String getNumber(Phonenumber.PhoneNumber phone) {
		// E.164 output always begins with '+', so dropping the first character turns
		// "+49301234567" into "49301234567".
		String num = getNumberE164(phone);
		if (num.charAt(0) == '+')
			return num.substring(1);
		return num;
	}

	public static String getNumberE164(Phonenumber.PhoneNumber phone) {
		final StringBuilder sb = new StringBuilder();
		PhoneNumberUtil.getInstance().format(phone, PhoneNumberUtil.PhoneNumberFormat.E164, sb);
		return sb.toString();
	}

	public static String getCallableNumber(Phonenumber.PhoneNumber phone) {
		return PhoneNumberUtil.getInstance().format(phone,
				PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
	}

	private final String rawRegionCode;

	private final int type;

	private final String typeName;

	/**
	 * Parses given number to {@link Phone}, keeping the raw input.
	 * <br>Numbers without a country code are assumed to come from defFallBackRegion.
	 * 
	 * @param givenNumber the number
	 * @param type the number type
	 * @param typeName the name of the type 
	 * @param defFallBackRegion the region to assume for numbers without a country code
	 * @throws NumberParseException when number cannot be parsed
	 */
	public Phone(String givenNumber, int type, String typeName,
			String defFallBackRegion) throws NumberParseException {
		// Keeps the raw input because writeToParcel sends only that string, and the receiving side
		// parses it again with the same fallback region.
		this(PhoneNumberUtil.getInstance().parseAndKeepRawInput(givenNumber,
				defFallBackRegion), type, typeName, defFallBackRegion);
	}

	/**
	 * Parses given number to {@link Phone}, using the default region code of
	 * {@link ApplicationConstants} as fallback region.
	 * 
	 * @param givenNumber the number
	 * @param type the number type
	 * @param typeName the name of the type 
	 * @throws NumberParseException when number cannot be parsed
	 */
	public Phone(String givenNumber, int type, String typeName)
			throws NumberParseException {
		this(givenNumber, type, typeName, ApplicationConstants.getInstance()
				.getDefaultRegionCode());
	}

	/**
	 * Copies the number from given numberToCopy and copies type and typeName.
	 * @param numberToCopy number that should be used
	 * @param type the type to use
	 * @param typeName the name of the type that is used
	 */
	public Phone(Phonenumber.PhoneNumber numberToCopy, int type, String typeName) {
		this(numberToCopy, type, typeName, ApplicationConstants.getInstance()
				.getDefaultRegionCode());
	}

	/**
	 * Copies the number from given numberToCopy and copies type and typeName.
	 * @param numberToCopy number that should be used
	 * @param type the type to use
	 * @param typeName the name of the type that is used
	 * @param rawRegionCode the used fallbackRegionCode
	 */
	private Phone(Phonenumber.PhoneNumber numberToCopy, int type, String typeName,
			String rawRegionCode) {
		// Takes over every field set on the source number, so the copy formats and matches like
		// the source.
		mergeFrom(numberToCopy);
		this.rawRegionCode = rawRegionCode;
		this.type = type;
		this.typeName = typeName;
	}

	protected Phone(Parcel in) throws NumberParseException {
		// Reads in the order writeToParcel writes: raw input, type, type name, region. The number
		// is parsed again rather than restored field by field.
		this(in.readString(), in.readInt(), in.readString(), in.readString());
	}

	/**
	 * Creates the new {@link Phone} with type -1 and an empty typeName
	 * @param number number to use
	 * @throws NumberParseException if number cannot be parsed
	 */
	public Phone(String number) throws NumberParseException {
		this(number, -1, "");
	}

	/**
	 * Creates the new {@link Phone} with type -1 and an empty typeName
	 * @param numberToCopy number to use
	 */
	public Phone(Phonenumber.PhoneNumber numberToCopy) {
		this(numberToCopy, -1, "");
	}

	/**
	 * Creates the new {@link Phone} with the given type and an empty typeName.
	 * See {@link Phone#Phone(String, int, String)} for more detail.
	 * @param numberToCopy number to use
	 * @param type the type to use
	 * @see Phone#Phone(String, int, String)
	 */
	@Deprecated
	public Phone(String numberToCopy, int type) throws NumberParseException {
		this(numberToCopy, type, "");
	}

	/**
	 * Creates the new {@link Phone} with the given type and an empty typeName.
	 * See {@link Phone#Phone(String, int, String)} for more detail.
	 * @param numberToCopy number to use
	 * @param type the type to use
	 * @see Phone#Phone(String, int, String)
	 */
	@Deprecated
	public Phone(String numberToCopy, String type) throws NumberFormatException,
			NumberParseException {
		// Throws NumberFormatException when type is not a decimal integer.
		this(numberToCopy, Integer.valueOf(type).intValue());
	}

	/**
	 * E164 with leading '+'
	 */
	public String getNumberE164() {
		return getNumberE164(this);
	}

	/**
	 * E164 without leading '+'
	 */
	public String getNumber() {
		return getNumber(this);
	}

	private String callabelNumber;

	/**
	 * International-format with leading '+' and spaces
	 */
	public String getCallableNumber() {
		// Formatted once and cached, so later changes to the inherited number fields do not show
		// here.
		if (callabelNumber == null)
			callabelNumber = getCallableNumber(this);
		return callabelNumber;
	}

	public int getType() {
		return type;
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * @param phone is {@link Phone} or {@link Phonenumber.PhoneNumber} or {@link String}
	 */
	@Override
	public boolean equals(Object phone) {
		boolean result = false;
		// Any other type, including null, is never equal.
		if (phone instanceof Phone || phone instanceof Phonenumber.PhoneNumber || phone instanceof String) {
			PhoneNumberUtil pnUtil = PhoneNumberUtil.getInstance();
			PhoneNumberUtil.MatchType match;
			if (phone instanceof Phone) {
				match = pnUtil.isNumberMatch(this, (Phone) phone);
			} else if (phone instanceof Phonenumber.PhoneNumber) {
				// The other object's own equality check is tried first. Otherwise only an exact
				// library match counts, so numbers that agree only by national number or short
				// form are not equal.
				if (phone.equals(this))
					return true;
				match = pnUtil.isNumberMatch(this, (Phonenumber.PhoneNumber) phone);
			} else {
				match = pnUtil.isNumberMatch(this, (String) phone);
			}
			if (match == PhoneNumberUtil.MatchType.EXACT_MATCH) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return getNumberE164();
	}

	@Override
	public int hashCode() {
		long national = getNationalNumber();
		return 31 * getCountryCode() + (int) (national ^ (national >>> 32));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This field order must stay in step with Phone(Parcel) and with subclasses that append
		// their own fields after it. A number copied without raw input is written as E.164.
		dest.writeString(hasRawInput() ? this.getRawInput() : getNumberE164());
		dest.writeInt(this.type);
		dest.writeString(this.typeName);
		dest.writeString(this.rawRegionCode);
	}

	public static final Parcelable.Creator<Phone> CREATOR = new Parcelable.Creator<Phone>() {

		@Override
		public Phone createFromParcel(Parcel in) {
			Phone phone = null;
			try {
				// If the stored raw input fails to parse, this returns null instead of throwing.
				phone = new Phone(in);
			} catch (NumberParseException e) {
				// should not happen, because we write our own data
			}
			return phone;
		}

		@Override
		public Phone[] newArray(int size) {
			return new Phone[size];
		}
	};

}
