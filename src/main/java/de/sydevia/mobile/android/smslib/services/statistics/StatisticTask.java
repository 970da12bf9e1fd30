package de.sydevia.mobile.android.smslib.services.statistics;

import android.content.Intent;

/**
 * Runs one statistics send off the main thread and then updates the service's task count. An
 * intent with a different action is skipped but still counted down, so the service stops once
 * every started task has run.
 */
class StatisticTask implements Runnable {
    final StatisticService service;
    final Intent intent;
    
    StatisticTask(StatisticService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }
    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {
        if (intent.getAction().equals(StatisticService.statisticsAction)) {
            service.sendStatistics(intent);
        }
        // The service stops only after the last running request finishes.
        synchronized (service) {
            if (--service.runningTasks == 0) {
                service.stopSelf(service.lastStartId);
            }
        }
    }
}
