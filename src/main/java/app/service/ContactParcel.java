package app.service;

import android.os.Parcel;

/**
 * A contact as ParcelCreator reads it back from a parcel. Nothing in the app writes one, so it
 * carries no fields.
 */
final class ContactParcel {

	ContactParcel(Parcel in) {
	}
}
