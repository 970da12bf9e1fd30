/*
 * NotificationCompat.Builder subclass whose setters return this builder type, so chained calls
 * keep subclass methods in reach.
 */
package app.messaging.notify;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class BaseNotificationBuilder extends NotificationCompat.Builder {

    public BaseNotificationBuilder(Context res) {
        super(res);
    }

    @Override
    public NotificationCompat.Builder setWhen(long res) {
        return setWhenTime(res);
    }

    public BaseNotificationBuilder setNumber(int res) {
        super.setNumber(res);
        return this;
    }

    public BaseNotificationBuilder setWhenTime(long res) {
        super.setWhen(res);
        return this;
    }

    @Override
    public BaseNotificationBuilder setOngoing(boolean res) {
        super.setOngoing(res);
        return this;
    }

    @Override
    public BaseNotificationBuilder setShowWhen(boolean res) {
        super.setShowWhen(res);
        return this;
    }

}
