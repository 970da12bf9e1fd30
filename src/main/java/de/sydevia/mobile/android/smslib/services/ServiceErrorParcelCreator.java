/*
 * Rebuilds ServiceError objects from parcels through their package-private Parcel constructor, and
 * allocates typed arrays for Parcelable array reads.
 */
package de.sydevia.mobile.android.smslib.services;

import android.os.Parcel;
import android.os.Parcelable;

final class ServiceErrorParcelCreator implements Parcelable.Creator<ServiceError> {

	@Override
	public ServiceError createFromParcel(Parcel source) {
		return new ServiceError(source);
	}

	@Override
	public ServiceError[] newArray(int size) {
		return new ServiceError[size];
	}
}
