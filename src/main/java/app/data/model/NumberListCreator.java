package app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator of PhoneNumberList2 parcels.
 */
final class NumberListCreator implements Parcelable.Creator<PhoneNumberList2> {
    @Override
    public PhoneNumberList2 createFromParcel(Parcel source) {
      return new PhoneNumberList2(source);
    }

    @Override
    public PhoneNumberList2[] newArray(int size) {
      return new PhoneNumberList2[size];
    }
  }
