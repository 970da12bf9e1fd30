/*
 * Turns each notify call into an event object and either sends it at once or queues it. To send an
 * event, its extras are added to the subclass's service intent and that service is started. Events
 * are queued while the user level or username is null or empty. The queue is flushed when
 * capabilities are refreshed and both values are present.
 */
package de.sydevia.mobile.android.smslib.statistics;

import android.content.Context;
import android.content.Intent;

import de.sydevia.mobile.android.smslib.app.ICapabilitiesRefreshedListener;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Data;

import java.util.List;

public abstract class StatisticsServiceApi implements StatisticsApi, ICapabilitiesRefreshedListener {
  
  private final Context mContext;
  private final ScheduledEvents myScheduledEvents = new ScheduledEvents();
  
  public StatisticsServiceApi(final Context aContext) {
    mContext = aContext;
  }

  @Override
  public final void capabilitiesError() {
    // nothing to do
  }

  @Override
  public final void capabilitiesRefreshed() {
    // If data is still missing, queued events stay queued until a later refresh.
    if (allDataAvailable()) {
      sendScheduledEvents();
    }
  }
  
  private void sendScheduledEvents() {
    final List<StatisticsEvent> events = myScheduledEvents.removeAll();
    for (StatisticsEvent event : events) {
      send(event);
    }
  }

  @Override
  public final void notifyNewSlogan() {
    process(new NewSloganEvent());
  }

  @Override
  public final void notifyStartup() {
    process(new StartupEvent());
  }

  @Override
  public final void notifySmsSent() {
    process(new SmsSentEvent());
  }

  @Override
  public final void notifyError(final int aGmxErrorCode) {
    process(new ErrorEvent(aGmxErrorCode));
  }

  private void process(final StatisticsEvent aEvent) {
    if (allDataAvailable()) {
      send(aEvent);
    } else {
      schedule(aEvent);
    }
  }

  private boolean allDataAvailable() {
    final Data data = Data.getInstance();
    // For example, user level "1" with an empty username gives false, so the event is scheduled.
    return (data.userlevel != null && data.userlevel.length() != 0)
        && (CredentialLocker.getUsername() != null && CredentialLocker.getUsername().length() != 0);
  }

  private void send(final StatisticsEvent aEvent) {
    final Intent intent = getServiceActionIntent();
    aEvent.addTo(intent);
    mContext.startService(intent);
  }
  
  private void schedule(final StatisticsEvent aEvent) {
    myScheduledEvents.add(aEvent);
  }
  
  /**
   * Called anew for every event sent.
   */
  protected abstract Intent getServiceActionIntent();
}
