package de.alritor.mobile.android.sms.services;

import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;

/**
 * Service for sending messages.
 */
public class GmxSMSSendService extends SmsSendService {

    /**
     * Endpoint parts for the base send service; unlike getHost, the alternative host already
     * includes a path segment.
     */
    @Override
    public String getHost() {
        return "sms-submission-service.mailportal.example";
    }

    @Override
    public String getAltHost() {
        return "umspre02.mailportal.example/freemessage";
    }

    @Override
    public String getBasePath() {
        return "/sms-submission-service/mailportal/sms/2.0/";
    }

}
