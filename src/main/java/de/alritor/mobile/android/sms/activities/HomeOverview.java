/*
 * Home screen wrapper with three jobs: it adds debug menu entries, it sets the FreeMessage
 * accepted flag on a fresh start when FreeMessage mode is on, and it toggles the background SMS
 * receiver on pause and resume like the other wrapped screens.
 */
package de.alritor.mobile.android.sms.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import app.messaging.notify.PrefsUtil;
import app.sms.ui.HomeOverviewActivity;
import de.sydevia.mobile.android.smslib.services.ConnectionState;

public class HomeOverview extends HomeOverviewActivity implements ConnectionState.ResultCallback {

  @Override
  protected void onDebugMenuCreated(final SubMenu menu) {
    super.onDebugMenuCreated(menu);

    final Intent smsIntent = new Intent(this, SMSInstantMessagePopupActivity.class);
    smsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    smsIntent.setType("vnd.android.cursor.item/sms-chat");
    smsIntent.putExtra("SMSInstantMessagePopupActivity.FROM", "+491700000000");
    smsIntent.putExtra("SMSInstantMessagePopupActivity.FROM_CONTACT_NAME", "debugger");
    smsIntent.putExtra("SMSInstantMessagePopupActivity.TEXT", "debugging");
    menu.add("Show SmsPopup").setIntent(smsIntent);
    menu.add(Menu.NONE, 8996, Menu.NONE, "Revoke accept terms");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A null state means a fresh start, not recreation. In that case freeMessageAGBAccepted is set
    // only when freemessage_mode is on and the flag is still false. commit writes it
    // synchronously.
    if (savedInstanceState == null) {
      SharedPreferences prefs = PrefsUtil.defaultPrefs(this);
      boolean freeMessageWasAccepted = prefs.getBoolean("freeMessageAGBAccepted", false);

      boolean freemessageModeEnabled = prefs.getBoolean("freemessage_mode", false);
      if (freemessageModeEnabled && !freeMessageWasAccepted) {
        prefs.edit().putBoolean("freeMessageAGBAccepted", true).commit();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // 8996 is the id given to the revoke entry in onDebugMenuCreated. Removing the key makes the
    // read in onCreate fall back to false again.
    if (item.getItemId() == 8996) {
      PrefsUtil.removeKey(this, "freeMessageAGBAccepted");
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    SMSInstantMessagePopupActivity.enableSmsReceiver(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    SMSInstantMessagePopupActivity.disableSmsReceiver(this);
  }
}
