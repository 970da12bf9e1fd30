/*
 * Tracks the length of a free message being typed, within a range of 1 to 1500 characters. After
 * each edit it updates a remaining-characters label, marks any characters past the limit with a
 * red span, and reports the length as accepted or declined through the base class. resetGUI
 * restores both labels to their initial texts before the base class reset runs.
 */
package de.sydevia.mobile.android.smslib.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.R;

public class FreeMessageTextWatcher extends AbstractTextLengthWatcher implements TextTooLongWatcher, TextTooShortWatcher {

	private final Context ctx;
	private final TextView messagesNeededView;
	private final TextView charCountView;
	private final TextTooLongSpan overLimitSpan;
	public static final short LIMIT =1500;

	public FreeMessageTextWatcher(Context context, TextView charCountView, final TextView messagesNeededView, WatchResultHandler watchResultHandler) {
		super(watchResultHandler);
		this.charCountView = charCountView;
		this.messagesNeededView = messagesNeededView;
		this.ctx = context;
		overLimitSpan = new TextTooLongSpan(Color.RED);
	}

	/**
	 * Eine Freemessage muss mindestens 1 Zeichen lang sein.
	 */
	@Override
	public int getMinimumLength() {
		return 1;
	}

	/**
	 * Eine Freemessage darf max. 1500 Zeichen lang sein.
	 */
	@Override
	public int getMaximumLength() {
		return FreeMessageTextWatcher.LIMIT;
	}

	@Override
	public void afterTextChanged(Editable s) {
		final int LEN_TEXT = s.length();
		final int MAX_CHARCOUNT = this.getMaximumLength();
		// Gibt an, wie viele Zeichen noch "passen".
		int charsLeft = MAX_CHARCOUNT - LEN_TEXT;
		// Old spans are removed first so that shortening the text back under the limit also clears
		// the red marking.
		final TextTooLongSpan[] textTooLongSpans = s.getSpans(0, LEN_TEXT, TextTooLongSpan.class);

		for (int element = 0; element < textTooLongSpans.length; element++) {
			s.removeSpan(textTooLongSpans[element]);
		}

		// An empty text lands here with 1500 left but fails the minimum of 1 and is declined.
		if (charsLeft >= 0) {
			this.charCountView.setText(ctx.getString(R.string.newmessage_charsLeft, charsLeft));
			if ((LEN_TEXT < this.getMinimumLength()) || (LEN_TEXT > this.getMaximumLength())) {
				this.declineLength();
			} else {
				this.acceptLength();
			}
		} else {
			// For 1520 characters, charsLeft is -20: characters 1500 to 1520 are marked red, the
			// label shows 20 too many and the length is declined.
			s.setSpan(overLimitSpan, this.getMaximumLength(), LEN_TEXT, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			this.charCountView.setText(ctx.getString(R.string.newmessage_tooManyChars, charsLeft * -1));

			this.declineLength();
		}

	}

	/**
	 * Stellt den Originalzustand wieder her.
	 */
	@Override
	public void resetGUI(Editable s) {
		this.charCountView.setText(ctx.getString(R.string.newmessage_charsLeft, LIMIT));
		// The messages-needed label is set only here, never in afterTextChanged.
		this.messagesNeededView.setText(ctx.getString(R.string.newmessage_freeSMS_free));
		super.resetGUI(s);
	}
	
	
}
