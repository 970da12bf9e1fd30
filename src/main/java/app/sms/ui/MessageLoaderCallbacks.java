/*
 * Creates and feeds the cursor loaders of the message thread screen, keyed by loader id: 0 is a
 * filtered SMS query, 1 a fixed four-column message query and 2 the free-message query. Each
 * finished cursor goes into its adapter and the matching activity field, and a reset clears both.
 * When loader 2 finishes, its cursor supplies the arguments for restarting loader 0. If that
 * cursor has a row, it also supplies the thread URI for starting loader 1, so loader 2 drives the
 * other two.
 */
package app.sms.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import app.core.content.projection.SmsProjection;

import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;

/**
 * Loader callbacks for the message thread loaders.
 */
class MessageLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    final MessageThreadDeleteActivity activity;

    MessageLoaderCallbacks(final MessageThreadDeleteActivity loaderHost) {
        activity = loaderHost;
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // A reset clears both the adapter and the field, so nothing keeps using a cursor that is
        // about to become unavailable. The menu refresh below runs for every id.
        switch (loader.getId()) {
            case 0:
                activity.mSmsLoader.swapCursor(null);
                activity.mSmsCursor = null;
                break;
            case 1:
                activity.mSmsLocalLoader.swapCursor(null);
                activity.mSmsLocalCursor = null;
                break;
            case 2:
                activity.mFreeMessageLoader.swapCursor(null);
                activity.mFreeMessageCursor = null;
            default:
                break;
        }

        activity.refreshOptionsMenu();
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        switch (loader.getId()) {
            case 0:
                activity.mSmsLoader.swapCursor(data);
                activity.mSmsCursor = data;
                activity.resetSmsSelection();
                break;
            case 1:
                activity.mSmsLocalLoader.swapCursor(data);
                activity.mSmsLocalCursor = data;
                activity.resetLocalSmsSelection();
                break;
            case 2:
                activity.mFreeMessageLoader.swapCursor(data);
                activity.mFreeMessageCursor = data;
                // SmsQueries fills this bundle from the free-message cursor, ready for restarting
                // loader 0.
                Bundle messageLoaderArgs = new Bundle();
                SmsQueries.buildLoaderArgs(loader.getContext(), activity.mFreeMessageCursor, messageLoaderArgs);
                activity.runOnUiThread(new RestartMessageLoader0(this, messageLoaderArgs));
                // Loader 1 starts only when the free-message cursor has a first row. That row's
                // thread id is appended to the SMS thread URI; for example, id 42 gives
                // threadUri/42.
                if (activity.mFreeMessageCursor.moveToFirst()) {
                    long tid = SmsQueries.getThreadId(activity.mFreeMessageCursor);
                    messageLoaderArgs.putParcelable("loaderUri", ContentUris.withAppendedId(SMSProvider.threadUri, tid));
                    activity.runOnUiThread(new RestartMessageLoader1(this, messageLoaderArgs));
                }
                activity.resetFreeMessageSelection();
            default:
                break;
        }

        // Runs after every finished load and selects the position equal to the adapter's item
        // count.
        activity.getCapabilitiesText().setSelection(activity.mAdapter.getCount());
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final String[] localMessageProjection = new String[]{
                BaseColumns._ID,
                "date",
                "type",
                "body"
        };
        String where;
        String[] where2;

        // Every id reads its URI from args, so args must be given; unknown ids return null.
        Uri loaderUri = args.getParcelable("loaderUri");
        switch (id) {
            case 0:
                where = args.getString("loaderWhere");
                where2 = args.getStringArray("loaderWhereArgs");
                // Oldest first by date, filtered by the where clause and arguments placed in args.
                return new CursorLoader(activity, loaderUri, SmsProjection.SMS_PROJECTION, where, where2, "date ASC");
            case 1:
                return new CursorLoader(activity, loaderUri, localMessageProjection, null, null, "date ASC");
            case 2:
                // A null projection and sort order mean all columns in the provider's default
                // order.
                return new CursorLoader(activity, loaderUri, null, null, null, null);
            default:
                return null;
        }
    }
}
