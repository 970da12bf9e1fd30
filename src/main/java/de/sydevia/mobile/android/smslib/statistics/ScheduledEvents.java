/*
 * Thread-safe queue of statistics events that are waiting until user data is available.
 */
package de.sydevia.mobile.android.smslib.statistics;

import java.util.ArrayList;
import java.util.List;

final class ScheduledEvents {
  
  private final List<StatisticsEvent> myScheduledEvents = new ArrayList<StatisticsEvent>();
  
  public final synchronized void add(final StatisticsEvent aEvent) {
    myScheduledEvents.add(aEvent);
  }
  
  /**
   * Copies and clears under one lock, so an event added concurrently lands in the next batch and
   * is never lost or returned twice.
   */
  public final synchronized List<StatisticsEvent> removeAll() {
    final List<StatisticsEvent> events = new ArrayList<StatisticsEvent>();
    events.addAll(myScheduledEvents);
    myScheduledEvents.clear();
    return events;
  }
};
