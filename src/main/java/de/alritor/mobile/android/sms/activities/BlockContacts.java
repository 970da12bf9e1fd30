/*
 * Points the inherited contact-blocking screen's contact selection step at this app's
 * ContactSelection activity.
 */
package de.alritor.mobile.android.sms.activities;

import android.content.Intent;

import app.sms.ui.BlockContactsActivity;

public class BlockContacts extends BlockContactsActivity {

   /**
    * Only the target class of the given intent changes; its action and extras stay as passed in.
    */
   protected boolean onStartContactSelectionActivity(Intent initIntent) {
      initIntent.setClass(this, ContactSelection.class);
      return true;
   }

}
