/*
 * Keeps a counter view in step with an edited message. In afterTextChanged it shows how many of
 * 1500 characters remain, or how many are over, and marks the overflow with an OverLimitSpan. It
 * calls notifyPrevious when the length is between 1 and 1500, and notifyNext otherwise.
 */
package app.messaging.notify;

import android.content.Context;
import android.text.Editable;
import android.widget.TextView;
import app.resources2.StringResources;

public class CharCounterWatcher extends TwoStepTextWatcher implements LengthWatcher, SpanWatcher {
    private final TextView counterView;
    private final TextView freeView;
    private final Context context;
    private final OverLimitSpan spanColor;

    public CharCounterWatcher(Context ctx, TextView counterView, TextView freeView, TwoStepTextWatcher.StepListener listener) {
        super(listener);
        this.counterView = counterView;
        this.freeView = freeView;
        this.context = ctx;
        spanColor = new OverLimitSpan(-65536);
    }

    @Override
    public void handleTextChanged(Editable s) {
        counterView.setText(context.getString(StringResources.newmessage_charsLeft, (short) 1500));
        freeView.setText(context.getString(StringResources.newmessage_freeSMS_free));
        super.handleTextChanged(s);
    }

    @Override
    public void afterTextChanged(Editable e) {
        int size = e.length();
        int left = getMaxLength() - size;
        // Earlier overflow spans are removed first, so only the current overflow stays marked.
        OverLimitSpan[] spans = e.getSpans(0, size, OverLimitSpan.class);

        for (int i = 0; i < spans.length; ++i) {
            e.removeSpan(spans[i]);
        }

        if (left >= 0) {
            counterView.setText(context.getString(StringResources.newmessage_charsLeft, Integer.valueOf(left)));
            // Empty text passes left >= 0 but fails the minimum of 1, so it reaches notifyNext.
            if (size >= getMinLength() && size <= getMaxLength()) {
                notifyPrevious();
                return;
            }
        } else {
            // With 1510 characters, left is -10: characters 1500 to 1510 get the span and the
            // counter shows 10.
            e.setSpan(spanColor, getMaxLength(), size, 18);
            counterView.setText(context.getString(StringResources.newmessage_tooManyChars, Integer.valueOf(-1 * left)));
        }

        notifyNext();
    }

    public int getMaxLength() {
        return 1500;
    }

    public int getMinLength() {
        return 1;
    }

}
