/*
 * Shows the user's monthly SMS usage and account-dependent options. onCreate makes the free-SMS
 * button open a web page and binds the count views and progress bar. onResume puts "being updated"
 * placeholders in both counts. When capabilities data is handed to getCapabilitiesSubtitle, it
 * fills in the counts and sets the button's text or hides it by user type. onServiceCancelled
 * shows a no-connection dialog, at most one at a time, and its OK button replaces the counts with
 * failure text.
 */
package de.alritor.mobile.android.sms.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.model.QueryMap;

import de.sydevia.mobile.android.smslib.app.InfoLibActivity;
import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.tools.GmxCapabilitiesInfo;

public class Info extends InfoLibActivity {
   static final String UPSELL_URL = "https://club.mailportal.example/freemail/club/lp/?lp=8&mc=freemail@dl@smsapp.digital@club@upgradefm";
   /**
    * The free-SMS button's click listener opens this address in a viewer activity.
    */
   static final String FREE_SMS_URL = "http://service.mailhost.example/de/cgi/g.fcgi/login/wicket?area=SMSMOBILE";
   
   private static final String TAG = "Mail Info";

   @Override protected int getLayoutResId() { return R.layout.info; }
   
   /**
    * These fields are set in onCreate and later written without null checks, so onCreate must run
    * before any other method here uses them.
    */
   TextView freeMsgsSent, paidMsgsSent;
   
   @Override public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      
      Button getFreeSMS = (Button)findViewById(R.id.infoGetFreeSMS);
      getFreeSMS.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FREE_SMS_URL));
            startActivity(myIntent);
         }
      });

      freeMsgsSent = (TextView)findViewById(R.id.info_freeMsgsSent);
      paidMsgsSent = (TextView)findViewById(R.id.info_paidMsgsSent);      
      // info_progress is declared outside this class. It is bound here so the no-connection dialog
      // can hide it later.
      info_progress = (ProgressBar)findViewById(R.id.info_progress);
      updateMonthAndYear();
   }

   @Override protected void onResume() {
      super.onResume();
      // The German placeholder means "being updated". It stays until capabilities data arrives or
      // the failure text replaces it.
      freeMsgsSent.setText("wird aktualisiert");
      paidMsgsSent.setText("wird aktualisiert");
   }
   
   @Override protected <T extends QueryMap> CharSequence getCapabilitiesSubtitle(T capabilitiesInfo) {
      // The capabilities are read through a GmxCapabilitiesInfo, which holds the getters for their
      // keys.
      GmxCapabilitiesInfo info = new GmxCapabilitiesInfo();
      info.putAll(capabilitiesInfo);
      Log.i(TAG, "updateContent");      
      // Sent count is the monthly allowance minus what remains, floored at zero. With 50 allowed
      // and 38 left this gives 12. With 10 allowed and 15 left it gives 0 rather than -5.
      int sentFreeSMS = Math.max(info.getMaxMonthFreeSms() - info.getAvailableFreeSms(), 0);

      freeMsgsSent.setText(sentFreeSMS + " von " + info.getMaxMonthFreeSms() + " versandt");
      paidMsgsSent.setText(info.getMonthPaySms() + " versandt");

      Button getFreeSMS = (Button)findViewById(R.id.infoGetFreeSMS);
      if (getFreeSMS != null) {
         // the button text depends on the user type; other types hide it
         if (info.getUserType() == 0) {
            getFreeSMS.setText(R.string.infoGetFreeSMS);
         } else if (info.getUserType() == 2) {
            getFreeSMS.setText(R.string.info_100_free_sms);
         } else {
            getFreeSMS.setVisibility(View.GONE);
         }
      } else {
         Log.w(TAG, "PORTAL getFreeSMS is missing");
      }
      // The counts are written straight into the views, so null is returned as the subtitle.
      return null;
   }
   
   @Override protected void onServiceCancelled() {
      // alertShown is set when a dialog is built and cleared only on OK, so repeated cancellations
      // do not stack dialogs.
      if (!alertShown) {
         Runnable run = new Runnable() {
            public void run() {
               alertShown = true;
               
               AlertDialog myAlert = new AlertDialog.Builder(Info.this).create();
               myAlert.setTitle(R.string.info_no_internet_title);
               myAlert.setMessage(getString(R.string.info_no_internet_message));
               myAlert.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // Failure text appears and the spinner hides only after the user presses OK.
                     freeMsgsSent.setText("keine Verbindung");
                     paidMsgsSent.setText("keine Verbindung");
                     info_progress.setVisibility(View.GONE);
                     alertShown = false;
                  }
               });
               myAlert.show();
            }
         };
         // The dialog is built and shown through runOnUiThread, so it runs on the UI thread
         // whatever thread calls this method.
         runOnUiThread(run);
      }
   }
}
