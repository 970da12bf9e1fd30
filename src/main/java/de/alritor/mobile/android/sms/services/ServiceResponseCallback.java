/*
 * Handler callback that receives the free message service reply for
 * BackgroundActivityService.fetchFreeMessage. It stores the first message of a successful response
 * in the shared AtomicReference and releases the waiting thread through the shared latch.
 */
package de.alritor.mobile.android.sms.services;

import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import app.data.model.FreeMessage;
import app.messaging.notify.AppLogger;

import de.sydevia.mobile.android.smslib.services.freemessage.FreemessageServiceResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

class ServiceResponseCallback implements Handler.Callback {

    final BackgroundActivityService service;
    final AtomicReference<FreeMessage> reference;
    final CountDownLatch latch;

    ServiceResponseCallback(BackgroundActivityService service, AtomicReference<FreeMessage> reference, CountDownLatch latch) {
        this.service = service;
        this.reference = reference;
        this.latch = latch;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only message code 257 is treated as the reply; any other returns false and leaves the
        // latch untouched, so the waiter keeps blocking until its timeout.
        if (msg.what != 257) {
            return false;
        }

        AppLogger.logVerbose("BackgroundActivityService", "Freemessage service response retrieved");
        // With no data bundle or a failed response, the reference stays null, which
        // fetchFreeMessage then returns as no message.
        if (msg.peekData() != null) {
            Parcelable data = msg.getData().getParcelable("serviceResponse");
            FreemessageServiceResponse response = new FreemessageServiceResponse(data);
            if (response.isSuccess()) {
                reference.set(response.firstMessage());
            }
            else {
                AppLogger.logVerbose("BackgroundActivityService", "Freemessage service response is negative!");
            }
        }

        // Counts down for every reply with the expected code, success or not, so the waiting
        // thread resumes at once instead of waiting out its 30-second limit.
        latch.countDown();
        return true;
    }
}
