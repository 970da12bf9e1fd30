/*
 * Supplies the app's concrete screen and wizard classes to the shared UI library: each override of
 * ComponentClasses returns one class from this package or its wizards package, so library code can
 * build intents without naming the app's subclasses. The class holds no state, and INSTANCE is the
 * copy exposed for callers.
 */
package de.alritor.mobile.android.sms.activities;

import app.sms.ui.AbstractDateTimePickerActivity;
import app.sms.ui.AbstractNewMessageActivity;
import app.sms.ui.ComponentClasses;
import app.sms.ui.ContactSelectionActivity;
import app.sms.ui.HomeOverviewActivity;
import app.sms.ui.MessageThreadActivity;
import app.sms.ui.MessageThreadDeleteActivity;
import app.sms.ui.SettingsActivityBase;
import app.sender.wizard.AbstractWizard;
import app.sender.wizard.WizardStarterActivity;

import de.alritor.mobile.android.sms.activities.wizards.DefaultSmsAppWizardGmx;
import de.alritor.mobile.android.sms.activities.wizards.PermissionWizardGmx;
import de.alritor.mobile.android.sms.activities.wizards.StartWizards;

public class ActivityClassProvider extends ComponentClasses {

	/**
	 * Created eagerly when the class loads; with no fields, every instance would behave the same.
	 */
	public static final ActivityClassProvider INSTANCE = new ActivityClassProvider();

	@Override
	public Class<? extends ContactSelectionActivity> getServiceClass() {
		return ContactSelection.class;
	}
	
	@Override
	public Class<? extends AbstractDateTimePickerActivity> getActivityClass() {
		return DatePicker.class;
	}
	
	/**
	 * Returns the default-SMS-app wizard, while getNotificationClass returns the permission
	 * wizard, so the two AbstractWizard getters resolve to different wizards.
	 */
	@Override
	public Class<? extends AbstractWizard> getJobClass() {
		return DefaultSmsAppWizardGmx.class;
	}
	
	@Override
	public Class<? extends HomeOverviewActivity> getAlarmClass() {
		return HomeOverview.class;
	}
	
	@Override
	public Class<? extends MessageThreadActivity> getWidgetClass() {
		return MessageThread.class;
	}
	
	@Override
	public Class<? extends MessageThreadDeleteActivity> getProviderClass() {
		return MessageThreadDelete.class;
	}
	
	@Override
	public Class<? extends AbstractNewMessageActivity> getBroadcastClass() {
		return NewMessage.class;
	}
	
	@Override
	public Class<? extends AbstractWizard> getNotificationClass() {
		return PermissionWizardGmx.class;
	}
	
	@Override
	public Class<? extends SettingsActivityBase> getFragmentClass() {
		return Settings.class;
	}
	
	/**
	 * StartWizards is also the class that Settings and Splashscreen target when they launch
	 * wizards.
	 */
	@Override
	public Class<? extends WizardStarterActivity> getSyncClass() {
		return StartWizards.class;
	}
}
