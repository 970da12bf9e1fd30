package app.sender.wizard;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<WizardState.SavedState> {
	/**
	 * Create a state object for parcel
	 * 
	 * @param in
	 *            The parcel
	 * @return Returns the state
	 */
	@Override
	public WizardState.SavedState createFromParcel(Parcel in) {
		return new WizardState.SavedState(in);
	}

	/**
	 * Creates an array of states
	 * 
	 * @param size
	 *            Size of the array to create
	 * @return Returns the array
	 */
	@Override
	public WizardState.SavedState[] newArray(int size) {
		return new WizardState.SavedState[size];
	}
}
