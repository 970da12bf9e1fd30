/*
 * A Phone that also records whether the number is verified and whether it is the default, carrying
 * both flags through equality and Parcel form after Phone's own fields.
 */
package de.sydevia.mobile.android.smslib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.i18n.phonenumbers.NumberParseException;

public class VerifiedNumber extends Phone {

	private static final long serialVersionUID = -881618436187424802L;

	/**
	 * Unlike Phone's creator, a parse failure here throws RuntimeException instead of yielding
	 * null.
	 */
	public static final Parcelable.Creator<VerifiedNumber> CREATOR = new Parcelable.Creator<VerifiedNumber>() {
		@Override
		public VerifiedNumber createFromParcel(Parcel in) {
			try {
				return new VerifiedNumber(in);
			} catch (NumberParseException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public VerifiedNumber[] newArray(int size) {
			return new VerifiedNumber[size];
		}
	};

	public enum JsonNode {
		number, numberVerifyState, defaultNumber;
	}

	public enum JsonValue {
		VERIFIED;
	}

	private boolean isVerified;
	private boolean isDefault;

	/**
	 * Parses through Phone(String), so type is -1, typeName empty and the default region applies.
	 */
	public VerifiedNumber(String number, boolean isVerified, boolean isDefault)
			throws NumberParseException {
		super(number);
		this.isVerified = isVerified;
		this.isDefault = isDefault;
	}

	public VerifiedNumber(String number) throws NumberParseException {
		this(number, true, false);
	}

	/**
	 * Phone's fields must be read first, then the two flags in writeToParcel's order.
	 */
	protected VerifiedNumber(Parcel in) throws NumberParseException {
		super(in);
		this.isVerified = in.readInt() == 1;
		this.isDefault = in.readInt() == 1;
	}

	public boolean isVerified() {
		return this.isVerified;
	}

	public boolean isDefault() {
		return this.isDefault;
	}

	/**
	 * Another VerifiedNumber must match on both flags as well; any other object falls back to
	 * Phone's number matching.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof VerifiedNumber ? super.equals(other)
				&& this.isVerified == ((VerifiedNumber) other).isVerified
				&& this.isDefault == ((VerifiedNumber) other).isDefault : super
				.equals(other);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.isVerified ? 1 : 0);
		dest.writeInt(this.isDefault ? 1 : 0);
	}

}
