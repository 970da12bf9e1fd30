/*
 * Gives the inherited notifier this app's own activity classes: HomeOverview as the home screen
 * and MessageThread as the message thread screen, each returned by one overridden class getter.
 */
package de.alritor.mobile.android.sms;

import de.sydevia.mobile.android.smslib.app.C2DMLibNotifier;
import de.sydevia.mobile.android.smslib.app.MessageThreadLibActivity;
import de.alritor.mobile.android.sms.activities.HomeOverview;
import de.alritor.mobile.android.sms.activities.MessageThread;

public class C2DMNotifier extends C2DMLibNotifier {

   @Override protected Class<? extends HomeOverview> getHomeoverviewClass()       { return HomeOverview.class; }
   @Override protected Class<? extends MessageThreadLibActivity> getMessageThreadClass() { return MessageThread.class; }

}
