package app.sms;

import android.provider.BaseColumns;

/**
 * Base columns for tables that contain MMSs and SMSs.
 *
 */
public interface MessageColumns extends BaseColumns {
}
