package app.sms;

import android.provider.BaseColumns;

/**
 * Base columns for tables that contain SMSs.
 *
 */
public interface SmsColumns extends BaseColumns {
}
