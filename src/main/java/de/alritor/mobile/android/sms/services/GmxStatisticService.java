/*
 * Configures StatisticService with the statistics host over http, its request path and the brand
 * name; each getter returns a fixed value.
 */
package de.alritor.mobile.android.sms.services;

import de.alritor.mobile.android.sms.SmsAppConstants;

import de.sydevia.mobile.android.smslib.services.statistics.StatisticService;

/**
 * Extends the {@link StatisticService} with callbacks to other service url pieces
 */
public class GmxStatisticService extends StatisticService {

    @Override
    public String getHost() {
        return SmsAppConstants.hostFor("http", "wa.portalstats.example");
    }

    @Override
    public String getPath() {
        return "/mailportal/mailportal-messenger-ds/s";
    }

    @Override
    public String getBrand() {
        return "mailportal";
    }

}
