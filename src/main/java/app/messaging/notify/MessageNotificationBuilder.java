/*
 * Builds a message notification whose ticker and content text come from old and new message counts
 * plus old and new extra counts. Callers set counts, sender name, silent flag and large icon URI
 * through chained setters, then call build. build picks plural strings from the ResIds, joins
 * them, and loads the large icon before passing to NotificationCompat. Each count setter resets
 * the notification number to newCount plus oldCount.
 */
package app.messaging.notify;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

public class MessageNotificationBuilder extends BaseNotificationBuilder {

    /**
     * Resource ids from the caller: titleRes and iconRes are read in the constructor, and
     * formatRes is a string taking the sender name. The quantity ids are plural resources chosen
     * in build.
     */
    public static class ResIds {
        public int titleRes;
        public int iconRes;
        public int formatRes;
        public int quantityRes;
        public int quantityZeroRes;
        public int quantityOneRes;
        public int quantityManyRes;
    }

    private final Context context;
    private final ResIds config;
    private String tickerText;
    private String subText;
    private String senderName;
    private Uri largeIconUri;
    private Uri contactUri;
    private Uri soundUri;
    private boolean silent;
    private int oldCount;
    private int newCount;
    private int oldExtraCount;
    private int newExtraCount;

    public MessageNotificationBuilder(Context context, ResIds config) {
        super(context);
        this.context = context.getApplicationContext();
        this.config = config;
        // Icon and title are read once here, so ResIds must be filled before construction; later
        // changes to it have no effect on them.
        setSmallIcon(this.config.iconRes);
        setContentTitle((CharSequence) context.getString(this.config.titleRes));
    }

    public MessageNotificationBuilder setWhenTime2(long res) {
        super.setWhenTime(res);
        return this;
    }

    public MessageNotificationBuilder setContactUri(Uri res) {
        this.contactUri = res;
        return this;
    }

    public MessageNotificationBuilder setOngoing2(boolean res) {
        super.setOngoing(res);
        return this;
    }

    /**
     * Each timing and visibility override calls its matching 2 setter, which calls the base class,
     * so the value reaches NotificationCompat under either name.
     */
    @Override
    public NotificationCompat.Builder setWhen(long res) {
        setWhenTime2(res);
        return this;
    }

    @Override
    public BaseNotificationBuilder setWhenTime(long res) {
        setWhenTime2(res);
        return this;
    }

    @Override
    public BaseNotificationBuilder setOngoing(boolean res) {
        setOngoing2(res);
        return this;
    }

    @Override
    public Notification build() {
        Resources res = context.getResources();
        String format;
        StringBuilder strBuilder = new StringBuilder(48);
        // When both old and new messages exist, or when silent, the plural uses their total: old 2
        // and new 3 gives quantityManyRes with 5. Only old messages gives quantityZeroRes with
        // oldCount. Otherwise quantityOneRes with newCount is used, which also covers zero of
        // both.
        if ((oldCount > 0 && newCount > 0) || silent) {
            int val = oldCount + newCount;
            format = res.getQuantityString(config.quantityManyRes, val, val);
        } else if (newCount == 0 && oldCount > 0) {
            format = res.getQuantityString(config.quantityZeroRes, oldCount, oldCount);
        } else {
            format = res.getQuantityString(config.quantityOneRes, newCount, newCount);
        }
        strBuilder.append(format);

        // Extra counts are added only for groups that have messages: old 2, new 3, oldExtra 1 and
        // newExtra 1 give 2.
        int count = 0;
        if (newCount > 0) {
            count += newExtraCount;
        }
        if (oldCount > 0) {
            count += oldExtraCount;
        }

        // A single extra, or silent mode, with a non-empty sender name shows that name through
        // formatRes; otherwise the extra count goes through quantityRes.
        if ((silent || count == 1) && !TextUtils.isEmpty(senderName)) {
            strBuilder.append(res.getString(config.formatRes, senderName));
        } else {
            format = res.getQuantityString(config.quantityRes, count, count);
            strBuilder.append(format);
        }

        format = strBuilder.toString();
        // Ticker and content text get the same joined string, replacing anything set earlier.
        setTicker((CharSequence) format);
        setContentText((CharSequence) format);

        if (largeIconUri != null) {
            Bitmap iconBitmap = NotificationHelper.loadBitmap(context, largeIconUri);
            // If loadBitmap returns null, the notification is built without a large icon.
            if (iconBitmap != null) {
                setLargeIcon(iconBitmap);
            }
        }

        return super.build();
    }

    public MessageNotificationBuilder setLargeIconUri(Uri res) {
        this.largeIconUri = res;
        return this;
    }

    public MessageNotificationBuilder setTickerText(String res) {
        this.tickerText = res;
        return this;
    }

    public int getNewCount() {
        return newCount;
    }

    public MessageNotificationBuilder setSoundUri(Uri res) {
        this.soundUri = res;
        return this;
    }

    public MessageNotificationBuilder setSenderName(String res) {
        this.senderName = res;
        return this;
    }

    public MessageNotificationBuilder setShowWhen2(boolean res) {
        super.setShowWhen(res);
        return this;
    }

    @Override
    public BaseNotificationBuilder setShowWhen(boolean res) {
        setShowWhen2(res);
        return this;
    }

    public int getNewExtraCount() {
        return newExtraCount;
    }

    public MessageNotificationBuilder setSubText(String res) {
        this.subText = res;
        return this;
    }

    public MessageNotificationBuilder setSilent(boolean res) {
        this.silent = res;
        return this;
    }

    public int getOldExtraCount() {
        return oldExtraCount;
    }

    public MessageNotificationBuilder setNewExtraCount(int res) {
        this.newExtraCount = res;
        return this;
    }

    public int getOldCount() {
        return oldCount;
    }

    public MessageNotificationBuilder setOldExtraCount(int res) {
        this.oldExtraCount = res;
        return this;
    }

    public MessageNotificationBuilder setOldCount(int res) {
        this.oldCount = res;
        // The number uses both fields, so old then new or new then old gives the same sum: old 2
        // and new 3 gives 5.
        super.setNumber(newCount + oldCount);
        return this;
    }

    public String getTickerText() {
        return tickerText;
    }

    public Uri getContactUri() {
        return contactUri;
    }

    public boolean isSilent() {
        return silent;
    }

    public String getSubText() {
        return subText;
    }

    public Uri getSoundUri() {
        return soundUri;
    }

    public boolean hasCount() {
        return oldCount > 0 || newCount > 0;
    }

    public MessageNotificationBuilder setNewCount(int res) {
        this.newCount = res;
        super.setNumber(newCount + oldCount);
        return this;
    }

}
