package app.sender.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import app.sms.ui.AppConstants;
import app.messaging.notify.AppLogger;
import app.messaging.notify.SmsUtils;

import java.util.Hashtable;
import java.util.Map;

public class WizardState {

	// Action of the intent returned when no previous wizard can be found
	public static String RESCUE_FINISH_ACTION = "WIZARD_RESCUE_FINISH";
	public static String ABOARD_EXTRA = "WIZARD_ABOARD";
	public static String FINISH_EXTRA = "WIZARD_FINISH";
	
	private Class<? extends Activity> finishClass;
	private Intent finishIntent;
	private Class<? extends Activity> abortClass;
	
	private Hashtable<Integer, Class<? extends AbstractWizard>> wizardClasses;
	
	private int currentIndex;
	private int wizardCount;
	
	private boolean finished;
	private boolean quitOnAbort;
	
	private Bundle extras;
	
	private static WizardState instance;
	
	private WizardState() {
		final String actionPrefix = AppConstants.getInstance().getActionPrefix();

		RESCUE_FINISH_ACTION = actionPrefix + RESCUE_FINISH_ACTION;
		
		final String extraPrefix = AppConstants.getInstance().getExtraPrefix();
		ABOARD_EXTRA = extraPrefix + ABOARD_EXTRA;
		FINISH_EXTRA = extraPrefix + FINISH_EXTRA;
		
		wizardClasses = new Hashtable<Integer, Class<? extends AbstractWizard>>();
		
		reset();
	}
	
	/**
	 * Returns the intent that starts the next wizard
	 * 
	 * @param activity
	 *            The sender activity
	 * @return The intent that starts the next wizard
	 */
	public static Intent getNextIntent(Activity activity) {
		try {
			Intent intent = new Intent();
			intent.setClass(activity, getInstance().nextWizardClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			if(getInstance().extras != null) {
				intent.putExtras(getInstance().extras);
			}
			
			return intent;
		} catch (Exception e) {
			if(getInstance().finishClass != null) {
				final Intent intent = new Intent();
				intent.setClass(activity, getInstance().finishClass);
				intent.putExtra(FINISH_EXTRA, true);
				intent.addFlags(
				        Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
				if(getInstance().finishIntent != null) {
					intent.fillIn(getInstance().finishIntent, 
							Intent.FILL_IN_ACTION |
							Intent.FILL_IN_CATEGORIES |
							Intent.FILL_IN_COMPONENT |
							Intent.FILL_IN_DATA);
				}
	
				return intent;
			}
			else {
				AppLogger.logWarn("WizardStateSingleton", 
						"Error with next wizard: " + e.getMessage());
				return null;
			}
		}
	}

	/**
	 * Changes the index of the current wizard
	 * 
	 * @param i
	 *            The new index
	 */
	public static void setCurrentIndex(int i) {
		if (i >= 0 && i <= getInstance().wizardCount) {
			getInstance().currentIndex = (i - 1);
		}
	}
	
	public static void registerWizard(int index, Class<? extends AbstractWizard> wizardClass) {
		getInstance().wizardClasses.put(index, wizardClass);
		getInstance().wizardCount++;
	}

	/**
	 * Extras to pass to the wizard
	 * 
	 * @param extras
	 *            The extras data
	 */
	public static void setExtras(Bundle extras) {
		getInstance().extras = extras;
	}
	
	/**
	 * Sets the titlebar of the wizard activity to show the right step
	 * 
	 * @param view Text view in the activity
	 * @param wizardStr Name of the wizard
	 * @param titleStr Additional title of the wizard step
	 */
	public static void setProgressTitle(TextView view, 
			CharSequence wizardStr, CharSequence titleStr) {
		int currentPage = getInstance().currentIndex;
		int wizardCount = getInstance().wizardCount;
		
		if (1 >= wizardCount) {
			view.setText(titleStr);
		} else {
			view.setText(wizardStr + " " + currentPage  +"/" + wizardCount + ": " + titleStr);
		}
	}
	
	public static void setAbortClass(Class<? extends Activity> abortClass) {
		getInstance().abortClass = abortClass;
	}
	
	public static void setFinishTarget(Class<? extends Activity> finishClass,
			Intent finishIntent) {
		getInstance().finished = false;
		getInstance().finishClass = finishClass;
		getInstance().finishIntent = finishIntent;
	}
	
	public static void setQuitOnAbort(boolean quitOnAbort) {
		getInstance().quitOnAbort = quitOnAbort;
	}
	
	/**
	 * Indicates that the finished activity has been called by the wizard
	 */
	public static boolean isFinished() {
		return getInstance().finished;
	}
	
	/**
	 * Returns the intent that starts the previous wizard or null if 
	 * this is the first wizard
	 * 
	 * @param activity
	 *            The sender activity
	 * @return The intent that starts the previous wizard or null
	 */
	public static Intent getPreviousIntent(Activity activity) {
		try {
			Intent intent = new Intent();
			intent.setClass(activity, getInstance().previousWizardClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP);
			return intent;
		} catch (Exception e) {
			if(getInstance().abortClass != null) {
				final Intent intent = new Intent();
				intent.setClass(activity, getInstance().abortClass);
				intent.addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra(ABOARD_EXTRA, true);
				
				getInstance().reset();
				
				return intent;
			}
			else if(getInstance().quitOnAbort) {
				SmsUtils.minimizeActivity(activity);
				
				return null;
			} else if (isFinished()) {
				return null;
			} else {
				AppLogger.logWarn("WizardStateSingleton", 
						"Error with previous wizard: " + e.getMessage());
				return new Intent(RESCUE_FINISH_ACTION);
			}
		}
	}
	
	public static WizardState getInstance() {
		if(instance == null) {
			instance = new WizardState();
		}
		
		return instance;
	}
	
	/**
	 * Moves the position so that the given wizard class is started next
	 * 
	 * @param wizardClass
	 */
	public static void removeWizard(Class<? extends AbstractWizard> wizardClass) {
		for(Map.Entry<Integer, Class<? extends AbstractWizard>> entry
				: getInstance().wizardClasses.entrySet()) {
			if(entry.getValue() == wizardClass) {
				WizardState.setCurrentIndex(entry.getKey());
			}
		}
	}
	
	/**
	 * Removes all current wizards
	 */
	public static void resetWizards() {
		getInstance().reset();
	}
	
	public static void markFinished() {
		getInstance().finished = true;
		getInstance().finishClass = null;
		getInstance().finishIntent = null;
	}
	
	private void reset() {
		wizardCount = 0;
		currentIndex = 0;
		abortClass = null;
		finishClass = null;
		finishIntent = null;
		
		wizardClasses.clear();
	}
	
	/**
	 * Returns the class for the next wizard or null if it's the last
	 * 
	 * @return The class for the next wizard or null
	 */
	private Class<? extends AbstractWizard> nextWizardClass() {
		if(!wizardClasses.containsKey(currentIndex + 1)) {
			return null;
		}
		
		final Class<? extends AbstractWizard> wizardClass
			= wizardClasses.get(currentIndex + 1);
		currentIndex++;
		return wizardClass;
	}

	/**
	 * Returns the class for the previous wizard or null if it's 
	 * the frist wizard
	 * 
	 * @return The class for the previous wizard or null
	 */
	private Class<? extends AbstractWizard> previousWizardClass() {
		if(!wizardClasses.containsKey(currentIndex - 1)) {
			return null;
		}
		
		final Class<? extends AbstractWizard> wizardClass
			= wizardClasses.get(currentIndex - 1);
		currentIndex--;
		return wizardClass;
	}

	/**
	 * Restores the current wizard state
	 * 
	 * @param state
	 *            The previous state
	 */
	public void restoreState(Parcelable state) {
		if (state instanceof SavedState) {
			SavedState savedState = (SavedState) state;
			
			this.currentIndex = savedState.currentIndex;
			this.wizardCount = savedState.wizardCount;
			this.finishClass = savedState.finishClass;
			this.abortClass = savedState.abortClass;
			this.finishIntent = savedState.finishIntent;
			this.finished = savedState.finished;
			this.wizardClasses = savedState.wizardClasses;
			this.extras = savedState.extras;
		}
	}

	/**
	 * Save current state of the wizards
	 * 
	 * @return Returns the state
	 */
	public Parcelable saveState() {
		SavedState state = new SavedState();
		
		state.currentIndex = currentIndex;
		state.wizardCount = wizardCount;
		state.finishClass = finishClass;
		state.abortClass = abortClass;
		state.finishIntent = finishIntent;
		state.finished = finished;
		state.wizardClasses = wizardClasses;
		state.extras = extras;
		
		return state;
	}

	/*
	 * Holds the wizard state so it can be written to a parcel.
	 */
	static class SavedState implements Parcelable {
		public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
		public int currentIndex;
		public int wizardCount;
		public Class<? extends Activity> finishClass;
		public Class<? extends Activity> abortClass;
		public Intent finishIntent;
		public boolean finished;
		public Hashtable<Integer, Class<? extends AbstractWizard>> wizardClasses;
		public Bundle extras;

		/**
		 * Require default constructor
		 */
		public SavedState() {
		}

		/**
		 * Creates the state from a parcel
		 * 
		 * @param in
		 *            Parcel to create the object from
		 */
		public SavedState(Parcel in) {
			this.currentIndex = in.readInt();
			this.wizardCount = in.readInt();
			
			final int hasFinishClass = in.readInt();
			if(hasFinishClass == 1) {
				try {
					this.finishClass = Class.forName(in.readString()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
				}
			}
			
			final int hasAbortClass = in.readInt();
			if(hasAbortClass == 1) {
				try {
					this.abortClass = Class.forName(in.readString()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
				}
			}
			
			this.finishIntent = in.readParcelable(null);
			this.finished = in.readInt() == 1;
			
			final int wizardClassCount = in.readInt();
			this.wizardClasses = new Hashtable<Integer, Class<? extends AbstractWizard>>(wizardClassCount);
			for(int i = 0; i < wizardClassCount; i++) {
				try {
					final int index = in.readInt();
					final Class<? extends AbstractWizard> wizardClass =
							Class.forName(in.readString()).asSubclass(AbstractWizard.class);
					this.wizardClasses.put(index, wizardClass);
				} catch (ClassNotFoundException e) {
				}
			}
			
			this.extras = in.readBundle();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes the state to a parcel
		 * 
		 * @param dest
		 *            The parcel to write the data to
		 * @param flags
		 *            Additional flags
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(currentIndex);
			dest.writeInt(wizardCount);
			
			// Save finish class
			if(finishClass != null) {
				dest.writeInt(1);
				dest.writeString(finishClass.getName());
			} else {
				dest.writeInt(0);
			}
	
			// Save abort class
			if(abortClass != null) {
				dest.writeInt(1);
				dest.writeString(abortClass.getName());
			} else {
				dest.writeInt(0);
			}
			
			dest.writeParcelable(finishIntent, flags);
			dest.writeInt(finished ? 1 : 0);
			
			// Save all wizard classes
			if(wizardClasses != null) {
				dest.writeInt(wizardClasses.size());
				for(Map.Entry<Integer, Class<? extends AbstractWizard>> entry
						: wizardClasses.entrySet()) {
					dest.writeInt(entry.getKey());
					dest.writeString(entry.getValue().getName());
				}
			} else {
				dest.writeInt(0);
			}
			
			// Write the extras
			dest.writeBundle(extras);
		}
	}
}
