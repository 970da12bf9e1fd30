/*
 * Rebuilds an ActivityState from a Parcel by reading the phase name and then the count, which is
 * the order writeToParcel uses.
 */
package app.sms.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class StateCreator implements Parcelable.Creator<ActivityState> {
    StateCreator() {
    }

    @Override
    public ActivityState createFromParcel(Parcel parcel) {
        // fromName returns the shared instance for that phase, and the count read from the Parcel
        // is then set on it.
        ActivityState state = ActivityState.fromName(parcel.readString());
        state.refCount.set(parcel.readInt());
        return state;
    }

    @Override
    public ActivityState[] newArray(int count) {
        return new ActivityState[count];
    }
}
