/*
 * Base for the wizard step that obtains missing runtime permissions, switching between asking the
 * system directly and sending the user to the app's details page in system settings. onResume
 * picks the mode from the application's missing permissions, a stored "asked before" flag and the
 * rationale check. The continue button then either requests permissions or opens settings, and
 * once nothing is missing it moves on through checkForAppUpdate. appSettingsMode is the shared
 * state that selects the mode and survives recreation through the saved instance state. Subclasses
 * supply the message view, the continue button, the settings button and the step title view.
 */
package app.sender.wizard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.widget.Button;
import android.widget.TextView;

import app.contacts2.LogHelper;
import app.resources2.StringResources;
import app.sms.ui.SmsApplication;

import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPermissionWizard extends AbstractWizard {

    private final String TAG = AbstractPermissionWizard.class.getSimpleName();

    private SmsApplication app;
    /**
     * True when continue opens the app's system settings instead of the permission dialog; it is
     * changed only by showAppSettingsMode and showRequestMode, and restored in onCreate.
     */
    private boolean appSettingsMode = false;
    private SharedPreferences prefs;

    protected abstract Button applyActionBarSettings();

    protected abstract TextView checkSuperCalled();

    protected abstract Button getSettingsButton();

    protected abstract TextView getMessageView();

    /**
     * Called from ContinueClickListener. When nothing is missing it advances straight to the next
     * step, so the same button also serves as a plain next button.
     */
    final void onContinueClicked() {
        if (app.hasMissingPermissions()) {
            if (appSettingsMode) {
                openAppSettings();
            } else {
                requestPermissions();
            }
        } else {
            checkForAppUpdate();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (SmsApplication) getApplication();
        this.prefs = getSharedPreferences("preferences", 0);

        // The containsKey check keeps the false default on a fresh start, where savedInstanceState
        // is null or lacks the key.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("state_app_settings_mode")) {
            appSettingsMode = savedInstanceState.getBoolean("state_app_settings_mode");
        }

        // setupButtons calls setOnClickListener on applyActionBarSettings() and
        // getSettingsButton() without null checks, so both must already return buttons here,
        // unlike in the show...Mode methods.
        setupButtons();
    }

    @Override protected void onPause() {
        super.onPause();
        SMSNotificationReceiver.notifyIfPreferenceEnabled(this);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the one sent by requestPermissions. An empty grantResults, which
        // Android delivers when the request is interrupted, leaves the screen unchanged.
        if (1 == requestCode) {
            if (grantResults.length != 0) {
                List<String> missingPermissions = new ArrayList<String>();

                // permissions and grantResults are parallel arrays, so index i pairs each
                // permission name with its result.
                for (int i = 0; i < grantResults.length; i++) {
                    int result = grantResults[i];
                    String permission = permissions[i];

                    if (PermissionChecker.PERMISSION_DENIED == result) {
                        missingPermissions.add(permission);
                    }
                }

                // With everything granted, the wizard advances immediately instead of waiting for
                // the next onResume.
                if (missingPermissions.isEmpty()) {
                    checkForAppUpdate();
                } else {
                    // A denial with "don't ask again" can only be undone in the app settings
                    for (String permission : missingPermissions) {
                        // A single permission that no longer shows a rationale is enough to switch
                        // the screen into settings mode.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            showAppSettingsMode();
                        }
                    }
                }
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        SMSNotificationReceiver.notifyAsync(this);
        // Runs on every return to the screen, including coming back from system settings, so
        // permissions granted there advance the wizard from here.
        if (app.hasMissingPermissions()) {
            if (isAppSettingsNeeded()) {
                showAppSettingsMode();
            } else {
                showRequestMode();
            }
        } else {
            checkForAppUpdate();
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("state_app_settings_mode", appSettingsMode);
    }

    private void requestPermissions() {
        // Records that the system dialog has been shown. isAppSettingsNeeded depends on this flag
        // because the rationale check is also false before the very first request.
        prefs.edit().putBoolean("PREF_ASKED_FOR_PERMISSION", true).apply();

        ActivityCompat.requestPermissions(AbstractPermissionWizard.this,
                app.getMissingPermissions().toArray(new String[0]), 1);
    }

    private void showAppSettingsMode() {
        LogHelper.logVerbose(TAG, "setup app settings mode");

        TextView message = getMessageView();
        if (message != null) {
            message.setText(StringResources.grant_access_message);
        }

        Button apply = applyActionBarSettings();
        if (apply != null) {
            apply.setText(getString(StringResources.settings));
        }

        appSettingsMode = true;
    }

    private void showRequestMode() {
        LogHelper.logVerbose(TAG, "setup request mode");

        TextView message = getMessageView();
        if (message != null) {
            message.setText(StringResources.missing_permissions_message);
        }

        Button apply = applyActionBarSettings();
        if (apply != null) {
            apply.setText(getString(StringResources.next));
        }

        appSettingsMode = false;
    }

    /**
     * Settings mode is kept only if it was already on, a request has been made before, and no
     * missing permission still shows a rationale. For example, if one missing permission returns
     * true from the rationale check, this returns false and onResume falls back to request mode.
     */
    private boolean isAppSettingsNeeded() {
        if (!appSettingsMode) {
            return false;
        }

        if (!prefs.contains("PREF_ASKED_FOR_PERMISSION")) {
            return false;
        }

        for (String permission : app.getMissingPermissions()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(AbstractPermissionWizard.this, permission)) {
                return false;
            }
        }

        return true;
    }

    private void setupButtons() {
        TextView stepView = checkSuperCalled();
        // The step view gets the wizard's progress title, built from the "step" string and the
        // "missing permissions" string.
        WizardState.setProgressTitle(stepView, getString(StringResources.step),
                getString(StringResources.missing_permissions));

        applyActionBarSettings().setOnClickListener(new ContinueClickListener(this));

        getSettingsButton().setOnClickListener(new SettingsClickListener(this));
    }

    /**
     * Builds an ACTION_APPLICATION_DETAILS_SETTINGS intent whose data is a "package:" URI carrying
     * this app's own package name.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);

        startActivity(intent);
    }
}
