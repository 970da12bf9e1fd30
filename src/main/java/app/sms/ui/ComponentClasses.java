/*
 * Abstract table of screen classes: a concrete subclass returns, from each getter, the class
 * object of a subtype of the bound type, so shared code can open app-specific screens without
 * naming them. The return type of each getter, not its name, fixes which screen family it covers.
 * Two getters share the wizard bound and may return different classes.
 */
package app.sms.ui;

import app.sender.wizard.AbstractWizard;
import app.sender.wizard.WizardStarterActivity;

public abstract class ComponentClasses {
    public abstract Class<? extends ContactSelectionActivity> getServiceClass();

    public abstract Class<? extends AbstractDateTimePickerActivity> getActivityClass();

    public abstract Class<? extends AbstractWizard> getJobClass();

    public abstract Class<? extends HomeOverviewActivity> getAlarmClass();

    public abstract Class<? extends MessageThreadActivity> getWidgetClass();

    public abstract Class<? extends MessageThreadDeleteActivity> getProviderClass();

    public abstract Class<? extends AbstractNewMessageActivity> getBroadcastClass();

    public abstract Class<? extends AbstractWizard> getNotificationClass();

    public abstract Class<? extends SettingsActivityBase> getFragmentClass();

    public abstract Class<? extends WizardStarterActivity> getSyncClass();
}
