/*
 * Rebuilds ServiceResponseParcel objects through its Parcel constructor and allocates typed arrays
 * for Android's Parcelable machinery.
 */
package de.sydevia.mobile.android.smslib.services;

import android.os.Parcel;
import android.os.Parcelable;

final class ServiceResponseCreator implements Parcelable.Creator<ServiceResponseParcel> {

	@Override
	public ServiceResponseParcel createFromParcel(Parcel source) {
		return new ServiceResponseParcel(source);
	}

	@Override
	public ServiceResponseParcel[] newArray(int size) {
		return new ServiceResponseParcel[size];
	}

}
