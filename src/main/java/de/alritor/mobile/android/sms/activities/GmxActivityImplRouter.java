/*
 * Maps each library activity role to this app's concrete activity class by overriding the getters
 * of ActivityImplRouter. Each getter returns a class literal whose generic bound requires it to
 * subclass the matching library activity. To swap in a different screen, return another subclass
 * of that same base. The class holds no state, and INSTANCE is the shared object for callers to
 * use.
 */
package de.alritor.mobile.android.sms.activities;

import de.sydevia.mobile.android.smslib.app.ActivityImplRouter;
import de.sydevia.mobile.android.smslib.app.ContactSelectionLibActivity;
import de.sydevia.mobile.android.smslib.app.DatePickerLibActivity;
import de.sydevia.mobile.android.smslib.app.HomeOverviewLibActivity;
import de.sydevia.mobile.android.smslib.app.MessageThreadDeleteLibActivity;
import de.sydevia.mobile.android.smslib.app.MessageThreadLibActivity;
import de.sydevia.mobile.android.smslib.app.NewMessageLibActivity;
import de.sydevia.mobile.android.smslib.app.RecommendLibActivity;
import de.sydevia.mobile.android.smslib.app.SettingsLibActivity;
import de.sydevia.mobile.android.smslib.app.wizards.StartWizardsLibActivity;
import de.alritor.mobile.android.sms.activities.wizards.StartWizards;

/**
 * Specific implementation of the {@link ActivityImplRouter} class.
 */
public class GmxActivityImplRouter extends ActivityImplRouter {

	/**
	 * Created eagerly at class load; because the router has no fields, this one instance carries
	 * no per-caller state.
	 */
	public static final GmxActivityImplRouter INSTANCE = new GmxActivityImplRouter();

	@Override
	public Class<? extends NewMessageLibActivity> getNewMessageClass() {
		return NewMessage.class;
	}

	@Override
	public Class<? extends HomeOverviewLibActivity> getHomeOverviewClass() {
		return HomeOverview.class;
	}

	@Override
	public Class<? extends MessageThreadLibActivity> getMessageThreadClass() {
		return MessageThread.class;
	}

	@Override
	public Class<? extends MessageThreadDeleteLibActivity> getMessageThreadDeleteClass() {
		return MessageThreadDelete.class;
	}

	@Override
	public Class<? extends SettingsLibActivity> getSettingsClass() {
		return Settings.class;
	}

	@Override
	public Class<? extends RecommendLibActivity> getRecommendClass() {
		return RecommendActivity.class;
	}

	@Override
	public Class<? extends ContactSelectionLibActivity> getContactSelectionClass() {
		return ContactSelection.class;
	}

	@Override
	public Class<? extends DatePickerLibActivity> getDatePickerClass() {
		return DatePicker.class;
	}

	@Override
	public Class<? extends StartWizardsLibActivity> getStartWizardsClass() {
		// StartWizards is imported from the wizards subpackage, while the other returned classes
		// resolve in this package.
		return StartWizards.class;
	}

}
