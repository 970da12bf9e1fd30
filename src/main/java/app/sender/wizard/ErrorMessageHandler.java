/*
 * Handler callback that calls proceedToNext on its owner for message code 1 and, by returning
 * true, consumes every message, whatever its code.
 */
package app.sender.wizard;

import android.os.Handler;
import android.os.Message;

class ErrorMessageHandler implements Handler.Callback {
    final AbstractVerificationActivity owner;

    ErrorMessageHandler(AbstractVerificationActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                owner.proceedToNext();
                break;
        }
        return true;
    }
}
