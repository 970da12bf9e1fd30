package de.alritor.mobile.android.sms.activities;

import android.content.Intent;

import de.sydevia.mobile.android.smslib.app.BlockContactsLibActivity;

public class BlockContacts extends BlockContactsLibActivity {

   @Override
   protected boolean onStartContactSelectionActivity(Intent initIntent) {
      // Points the supplied intent at this app's ContactSelection activity before returning true.
      initIntent.setClass(this, ContactSelection.class);
      return true;
   }

}
