/*
 * Parcelable creator that rebuilds SmsMultiRecipients objects by handing the parcel to their
 * Parcel constructor, and allocates arrays of the requested size.
 */
package app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ConversationCreator implements Parcelable.Creator<SmsMultiRecipients> {
    @Override
    public SmsMultiRecipients createFromParcel(Parcel source) {
      return new SmsMultiRecipients(source);
    }

    @Override
    public SmsMultiRecipients[] newArray(int size) {
      return new SmsMultiRecipients[size];
    }
}
