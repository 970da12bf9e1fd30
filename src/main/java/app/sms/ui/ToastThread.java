/*
 * Shows the short crash toast on its own thread, which needs a prepared Looper; Looper.loop then
 * handles the toast's messages and does not return until the looper quits.
 */
package app.sms.ui;

import android.os.Looper;
import android.widget.Toast;

class ToastThread extends Thread {
    private final CrashToastHandler host;
    private final int messageId;

    ToastThread(final CrashToastHandler host, final int messageId) {
        this.host = host;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        Looper.prepare();
        final Toast toast = Toast.makeText(this.host.owner.getApplicationContext(), messageId, 0);
        toast.show();
        Looper.loop();
    }
}
