/*
 * Rebuilds ContactParcel objects from a Parcel through the ContactParcel Parcel constructor, and
 * allocates ContactParcel arrays of the requested size.
 */
package app.service;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelCreator implements Parcelable.Creator<ContactParcel> {
	@Override
	public ContactParcel createFromParcel(Parcel in) {
		return new ContactParcel(in);
	}

	@Override
	public ContactParcel[] newArray(int size) {
		return new ContactParcel[size];
	}
}
