/*
 * Foreground colour span with its own type, so SmsLengthCounter can find and remove only its
 * spans.
 */
package app.messaging.notify;

import android.text.style.ForegroundColorSpan;

public class OverLimitSpan extends ForegroundColorSpan {
    public OverLimitSpan(final int color) {
        super(color);
    }
}
