/*
 * Rebuilds a Contact from the int code read from the parcel through Contact.fromCode, and
 * allocates Contact arrays.
 */
package app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

final class MessageStateCreator implements Parcelable.Creator<Contact> {
    @Override
    public Contact createFromParcel(Parcel source) {
      return Contact.fromCode(source.readInt());
    }

    @Override
    public Contact[] newArray(int size) {
      return new Contact[size];
    }
  }
