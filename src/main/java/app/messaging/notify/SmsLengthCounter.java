/*
 * Counts the length of a message being typed in septets and shows how many are left and how many
 * SMS parts the text will take. Characters listed in extendedChars count as two septets. One part
 * holds 160 septets; longer text is counted in units of 152, and beyond five such units the excess
 * text is coloured with an OverLimitSpan. After each change it calls the inherited notifyNext or
 * notifyPrevious and formats the part count through the PartCountFormatter callback.
 */
package app.messaging.notify;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import app.resources2.StringResources;

public class SmsLengthCounter extends TwoStepTextWatcher implements LengthWatcher, SpanWatcher {
    private static final char[] extendedChars = { 27, 12, '^', '{', '}', '\\', '[', '~', ']', '|', '\u20AC' };
    
    private final PartCountFormatter callback;
    private final Context        context;
    private final TextView       countView;
    private final TextView         partView;
    private final OverLimitSpan  overLimitSpan;
    
    /**
     * Example: 161 septets gives 161 / 152 = 1 with remainder 9, so 2 parts; 304 divides exactly
     * into 2 with no remainder, so 2 parts.
     */
    public static int countSmsParts(final CharSequence str) {
        final int septetCnt = countSeptets(str.toString());
        
        if (septetCnt <= 160) {
            return 1;
        } else {
            final int overlapChars = 152;
            final int rest = septetCnt % overlapChars;
            final int length = (int) Math.ceil(septetCnt / overlapChars);
            return length + (rest > 0 ? 1 : 0);
        }
    }
    
    public static int countSeptets(final String text) {
        int count = 0;
        
        for (char c : text.toCharArray()) {
            count += isExtendedChar(c) ? 2 : 1;
        }
        
        return count;
    }
    
    private static boolean isExtendedChar(final char ch) {
        for (char c : extendedChars) {
            if (ch == c) {
                return true;
            }
        }
        
        return false;
    }
    
    public SmsLengthCounter(final Context context, final PartCountFormatter callback, final TextView countView, final TextView partView, final TwoStepTextWatcher.StepListener nextListener) {
        super(nextListener);
        this.context      = context;
        this.callback     = callback;
        this.countView    = countView;
        this.partView     = partView;
        // 0xFFFF0000 is opaque red in ARGB.
        this.overLimitSpan = new OverLimitSpan(0xFFFF0000);
    }
    
    @Override
    public void handleTextChanged(Editable s) {
        // Resets both views to the empty-message state, 160 left and no part text, before passing
        // the change on.
        countView.setText(context.getString(StringResources.newmessage_charsLeft, 160));
        partView.setText("");
        countView.setVisibility(View.VISIBLE);
        partView.setVisibility(View.VISIBLE);
        
        super.handleTextChanged(s);
    }

    @Override
    public void afterTextChanged(final Editable s) {        
        final int septetCnt = countSeptets(s.toString());
        final int remainingSeptets = 160 - septetCnt;
        
        // Old over-limit spans are removed first, so only the current excess stays coloured; spans
        // of other types are left alone.
        OverLimitSpan[] spans = s.getSpans(0, s.length(), OverLimitSpan.class);
        for (int i = 0; i < spans.length; i++) {
            s.removeSpan(spans[i]);
        }
        
        final int smsCount;
        if (septetCnt <= 160) {
            smsCount = 1;
            countView.setText(context.getString(StringResources.newmessage_charsLeft, remainingSeptets));
            
            // unitLength is 1, so only an empty message takes the notifyNext branch here.
            if (septetCnt < unitLength()) {
                notifyNext();
            } else {
                notifyPrevious();
            }
        } else {
            final int overlapChars = 152;
            final int rest = septetCnt % overlapChars;
            final int length = (int) Math.ceil(septetCnt / overlapChars);

            smsCount = length + (rest > 0 ? 1 : 0);
            // Septets left in the current number of parts; for example 200 septets gives 2 parts
            // and 2 * 152 - 200 = 104.
            final int remaining = smsCount * overlapChars - septetCnt;
            
            // Up to 760 septets (five parts) the remaining count is shown; past that the limit
            // text appears and the excess is marked.
            if (septetCnt <= 5 * 152) {
                countView.setText(context.getString(StringResources.newmessage_charsLeft, remaining));
                notifyPrevious();
            } else {
                countView.setText(context.getString(StringResources.max_length));
                // Colours from the character that crosses 760 septets through to the end of the
                // text.
                s.setSpan(overLimitSpan, indexAfterSeptets(s, 5 * 152), s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                notifyNext();
            }
        }
        
        final CharSequence partText = callback.formatPartCount(smsCount);
        partView.setText(partText);
    }
    
    public int unitLength() {
        return 1;
    }
    
    /**
     * Returns the index of the character that pushes the count past the limit, so a two-septet
     * character straddling it is included: with 759 septets counted, an extended char reaches 761
     * and its index is returned. If the limit is never passed, the result is the text length, an
     * empty range.
     */
    private static int indexAfterSeptets(final CharSequence text, final int septets) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            count += isExtendedChar(text.charAt(i)) ? 2 : 1;
            if (count > septets) {
                return i;
            }
        }
        return text.length();
    }
    
    
    /**
     * Supplies the text shown in partView for a given number of parts.
     */
    public interface PartCountFormatter {
        CharSequence formatPartCount(int partCount);
    }
}
