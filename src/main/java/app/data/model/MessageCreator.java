/*
 * Parcelable creator that rebuilds a FreeMessage through its Parcel constructor and allocates
 * FreeMessage arrays of the requested size.
 */
package app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A creator for <code>FreeMessage</code>
 */
final class MessageCreator implements Parcelable.Creator<FreeMessage> {

	@Override
    public FreeMessage createFromParcel(Parcel source) {
        return new FreeMessage(source);
    }

	@Override
    public FreeMessage[] newArray(int size) {
        return new FreeMessage[size];
    }

}
