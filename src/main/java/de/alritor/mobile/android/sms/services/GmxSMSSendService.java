/*
 * Message-sending service that gives SmsSendService its submission host, an alternate host and the
 * API base path, with both hosts built by SmsAppConstants.hostFor. It also sends messages the
 * phone can handle from the device itself instead of the web service.
 */
package de.alritor.mobile.android.sms.services;

import android.content.Intent;

import app.data.model.SmsMultiRecipients;
import app.sms.ui.DeviceSmsSender;
import de.alritor.mobile.android.sms.SmsAppConstants;

import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;

/**
 * Service for sending messages.
 */
public class GmxSMSSendService extends SmsSendService {

    @Override
    public String getHost() {
        return SmsAppConstants.hostFor("https", "sms-submission-service.mailportal.example");
    }

    @Override
    public String getAltHost() {
        return SmsAppConstants.hostFor("https", "umspre02.mailportal.example/freemessage");
    }

    @Override
    public String getBasePath() {
        return "/sms-submission-service/mailportal/sms/2.0/";
    }

    /**
     * An SMS the phone can send now goes out as device SMS; all others go to the web service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra is read only for the send action; a null intent or any other action leaves sms
        // null and goes to the base service.
        SmsMultiRecipients sms = intent != null && sendSmsAction.equals(intent.getAction())
                ? intent.<SmsMultiRecipients>getParcelableExtra(sendSmsExtra) : null;
        // When canSend returns true, the base service never sees the intent.
        if (sms != null && DeviceSmsSender.canSend(this, sms)) {
            new DeviceSmsSender().onMessage(this, sms);
        } else {
            super.onHandleIntent(intent);
        }
    }

}
