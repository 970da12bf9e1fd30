package app.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import app.locale.i;

final class PhoneNumberCreator implements Parcelable.Creator<PhoneNumber> {
    @Override
    public PhoneNumber createFromParcel(Parcel in) {
        try {
			// When the constructor throws i, null is returned instead of the exception.
			return new PhoneNumber(in);
		} catch (i e) {
			return null;
		}
    }

    @Override
    public PhoneNumber[] newArray(int size) {
        return new PhoneNumber[size];
    }
}
