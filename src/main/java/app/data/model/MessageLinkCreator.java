/*
 * Parcel creator for MessageLink: Java evaluates arguments left to right, so the first long read
 * becomes smsId and the second freeMessageId, matching writeToParcel.
 */
package app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

final class MessageLinkCreator implements Parcelable.Creator<FreeMessage.MessageLink> {
    @Override
    public FreeMessage.MessageLink createFromParcel(Parcel source) {
      return new FreeMessage.MessageLink(source.readLong(), source.readLong());
    }

    @Override
    public FreeMessage.MessageLink[] newArray(int size) {
      return new FreeMessage.MessageLink[size];
    }
  }
