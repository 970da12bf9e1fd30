package app.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.i18n.phonenumbers.NumberParseException;

final class PhoneNumberCreator implements Parcelable.Creator<PhoneNumber> {
    @Override
    public PhoneNumber createFromParcel(Parcel in) {
        try {
			// When the constructor throws NumberParseException, null is returned instead of the exception.
			return new PhoneNumber(in);
		} catch (NumberParseException e) {
			return null;
		}
    }

    @Override
    public PhoneNumber[] newArray(int size) {
        return new PhoneNumber[size];
    }
}
