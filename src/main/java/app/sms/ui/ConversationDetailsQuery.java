package app.sms.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import app.contacts.PhoneNumber;
import app.data.model.Sender;
import app.data.model.SmsConversation;
import app.messaging.notify.AbstractContactResolver;
import app.messaging.notify.AppLogger;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;

/**
 * Handles async queries for details of all contacts of given threads.
 */
@Deprecated
public final class ConversationDetailsQuery extends AsyncQueryHandler {

    private static final String LOG_TAG = "ConversationDetailsAccess";

    /**
     * Tokens tell onQueryComplete which kind of query finished, so each value must be distinct.
     */
    private static final int TOKEN_SMS_STATUS = 2;

    private static final int TOKEN_NAME_LOOKUP = 3;

    private static final int TOKEN_ADDRESS_LOOKUP = 1;

    private final SimpleCallback callback;

    @Deprecated
    private final AbstractContactResolver lookupCache;

    /**
     * Uses the first column of the first row. An empty cursor, or a null or empty name, leaves the
     * sender's current display name unchanged.
     */
    private void readDisplayName(Sender c, Cursor dp) {
        if (!dp.moveToFirst())
            return;
        String disp = dp.getString(0);
        if (disp != null && disp.length() != 0)
            c.displayName = disp;
    }

    /**
     * Runs asynchronously. The sender is passed as the cookie, and onQueryComplete fills in the
     * name when the result arrives.
     */
    private void startNameLookup(Sender c, final String number) {
        String[] proj = new String[] {
            PhoneLookup.DISPLAY_NAME
        };
        // look up the contact name of the number on the device
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        startQuery(TOKEN_NAME_LOOKUP, c, lookupUri, proj, null, null, null);
    }

    /**
     * Only ever sets the read flag, and only when the query returned at least one row. No rows
     * leaves the flag as it was.
     */
    private void updateFlag(SmsConversation s, Cursor dp) {
        if (dp.getCount() > 0) {
            s.setRead(true);
        }
    }

    /**
     * An empty cursor or an empty address falls back to the name "Anonym". An address PhoneNumber
     * can parse is stored in E.164 form. Otherwise the raw value is kept. A non-empty address also
     * starts an asynchronous name lookup.
     */
    private void loadDetails(Sender sender, Cursor fp) {
        if (!fp.moveToFirst()) {
            sender.displayName = "Anonym";
            return;
        }
        String str = fp.getString(0);
        try {
            PhoneNumber p = new PhoneNumber(str);
            str = p.getE164Format();
        } catch (Exception e) {
            // keep the raw address if it cannot be parsed
        }

        sender.address = str != null ? str : "";
        if (str != null && str.length() != 0) {
            // look up the contact name of the address on the device
            startNameLookup(sender, str);
        } else {
            sender.displayName = "Anonym";
        }
    }

    /**
     * Runs every query on the calling thread while holding this object's lock. loadDetails still
     * starts its asynchronous lookup, so the display name may be written twice and the callback
     * fires later.
     */
    public final void loadConversationDetails(Context ctx, SmsConversation t) {
        synchronized (this) {
            ContentResolver r = ctx.getContentResolver();
            for (Sender sender : t.getContacts()) {
                // A failure for one sender is logged and the loop goes on with the next.
                try {
                    Cursor fp =
                        r.query(
                            ContentUris.withAppendedId(
                                SmsQueries.canonicalAddressUri,
                                sender.senderId), null, null, null, null);
                    loadDetails(sender, fp);
                    fp.close();

                    // blocking alternative to #startNameLookup
                    String[] proj = new String[] {
                        PhoneLookup.DISPLAY_NAME
                    };
                    // look up the contact name of the address on the device
                    Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(sender.address));
                    Cursor dp = r.query(lookupUri, proj, null, null, null);
                    readDisplayName(sender, dp);
                    dp.close();
                } catch (Exception e) {
                    AppLogger.logDebugWithError(LOG_TAG, "failed querying details for " + sender, e);
                }
            }
            // This query sits outside the per-sender try, so its exceptions reach the caller.
            Cursor sp =
                r.query(ContentUris.withAppendedId(SmsQueries.smsMessageUri, t.getThreadId()),
                    null, "type = 3", null, null);
            updateFlag(t, sp);
            sp.close();
        }
    }

    /**
     * Starts one address query per sender plus one status query. Every completion calls
     * onDetailsChanged, so the callback fires several times per conversation.
     */
    public final void startConversationQuery(SmsConversation conversation) {
        for (Sender sender : conversation.getContacts()) {
            try {
                startQuery(TOKEN_ADDRESS_LOOKUP, sender,
                    ContentUris
                        .withAppendedId(SmsQueries.canonicalAddressUri, sender.senderId),
                    null, null, null,
                    null);
            } catch (Exception e) {
                AppLogger.logDebugWithError(LOG_TAG, "failed querying details for " + sender, e);
            }
        }
        startQuery(TOKEN_SMS_STATUS, conversation,
            ContentUris.withAppendedId(SmsQueries.smsMessageUri,
                conversation.getThreadId()), null, "type = 3", null, null);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete(token, cookie, cursor);
        // A null cursor is dropped without a callback.
        if (cursor == null)
            return;
        switch (token) {
            case TOKEN_ADDRESS_LOOKUP:
                loadDetails((Sender)cookie, cursor);
                callback.onDetailsChanged();
                break;
            case TOKEN_NAME_LOOKUP:
                readDisplayName((Sender)cookie, cursor);
                callback.onDetailsChanged();
                break;
            case TOKEN_SMS_STATUS:
                updateFlag((SmsConversation)cookie, cursor);
                callback.onDetailsChanged();
                break;
        }
        // The cursor is closed here, so the helpers above must not keep a reference to it.
        cursor.close();
    }

    public ConversationDetailsQuery(ContentResolver cr, SimpleCallback callback) {
        super(cr);
        this.callback = callback;
        lookupCache = null;
    }
}
