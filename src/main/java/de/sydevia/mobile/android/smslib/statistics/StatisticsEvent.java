/*
 * Contract for a statistics event that writes its own extras into a service intent.
 */
package de.sydevia.mobile.android.smslib.statistics;

import android.content.Intent;

interface StatisticsEvent {
  
  void addTo(Intent aIntent);

}
