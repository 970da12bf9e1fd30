/*
 * A phone number that also carries whether it is verified and whether it is the default. It is
 * built from a string, which the parent class parses and which can throw NumberParseException, or
 * rebuilt from a Parcel. It writes the two flags after the parent's fields, and equality takes the
 * flags into account.
 */
package app.data.model;

import android.os.Parcel;

import app.contacts.PhoneNumber;

import com.google.i18n.phonenumbers.NumberParseException;

@SuppressWarnings("unused")
public class PhoneNumber2 extends PhoneNumber {

    private boolean verified;
    private boolean defaultNumber;

    public static final Creator<PhoneNumber2> CREATOR = new Creator<PhoneNumber2>() {
        @Override
        public PhoneNumber2 createFromParcel(Parcel in) {
            try {
                // If the parent class cannot parse the number from the parcel, the creator returns
                // null instead of an object, so callers that unparcel this class must handle null.
                return new PhoneNumber2(in);
            } catch (NumberParseException e) {
                return null;
            }
        }

        @Override
        public PhoneNumber2[] newArray(int size) {
            return new PhoneNumber2[size];
        }
    };

    protected PhoneNumber2(Parcel in) throws NumberParseException {
        super(in);
        // The flags must be read in the order writeToParcel writes them: first the parent's data,
        // then verified, then defaultNumber, each stored as an int.
        verified = in.readInt() == 1;
        defaultNumber = in.readInt() == 1;
    }

    public PhoneNumber2(String number) throws NumberParseException {
        // A number built from just a string counts as verified and is not the default.
        this(number, true, false);
    }

    public PhoneNumber2(String number, boolean verified, boolean defaultNumber) throws NumberParseException {
        super(number);
        this.verified = verified;
        this.defaultNumber = defaultNumber;
    }

    public boolean isVerified() {
        return verified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PhoneNumber2) {
            // Comparing two PhoneNumber2 objects also needs matching flags, so a verified number
            // and an unverified copy of the same number are not equal. Any other kind of object is
            // compared by the parent's equals alone.
            return super.equals(o) && verified == ((PhoneNumber2) o).verified && defaultNumber == ((PhoneNumber2) o).defaultNumber;
        } else return super.equals(o);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(verified ? 1 : 0);
        dest.writeInt(this.defaultNumber ? 1 : 0);
    }

    public boolean isDefaultNumber() {
        return defaultNumber;
    }

    /**
     * PhoneNumberList2 uses these constant names as the JSON keys it reads.
     */
    public enum NumberKey {
        number,
        numberVerifyState,
        defaultNumber
    }

    public enum VerifyState {
        VERIFIED
    }

}
