/*
 * TextWatcher subtype with no members of its own; SmsLengthCounter implements it.
 */
package app.messaging.notify;

import android.text.TextWatcher;

public interface SpanWatcher extends TextWatcher {
}
