/*
 * Parcel creator for ThreadRef, rebuilding it from the single long that ThreadRef.writeToParcel
 * writes, and allocating ThreadRef arrays of the requested size.
 */
package app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ThreadRefCreator implements Parcelable.Creator<FreeMessage.ThreadRef> {
    @Override
    public FreeMessage.ThreadRef createFromParcel(Parcel source) {
      return new FreeMessage.ThreadRef(source.readLong());
    }

    @Override
    public FreeMessage.ThreadRef[] newArray(int size) {
      return new FreeMessage.ThreadRef[size];
    }
  }
