/*
 * Replaces text emoticons with inline images. A static set pairs each drawable id with a regex
 * built from its quoted spellings. getSmiledText pads the text, runs every pattern over it and
 * attaches SmileySpan image spans to the matches, resolving overlaps between patterns. It then
 * strips the padding. The returned Spannable keeps the input characters unchanged and only adds
 * spans.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import de.sydevia.mobile.android.smslib.R;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyHelper {

	/**
	 * The set is unordered. Where patterns hit the same text, a longer match that covers the
	 * existing span replaces it; otherwise whichever emoticon is visited first keeps its span.
	 */
	private static final HashSet<Emoticon> emoticons = new HashSet<Emoticon>(18);

	static {
		emoticons.add(new Emoticon(R.drawable.smiley_smile, ":-)", ":)", "=)"));
		emoticons.add(new Emoticon(R.drawable.smiley_biggrin, ":-D", ":d", ":D", ":-d", "=D"));
		emoticons.add(new Emoticon(R.drawable.smiley_lol, ":))", ":-))", "LOL"));
		emoticons.add(new Emoticon(R.drawable.smiley_wink, ";-)", ";)"));
		emoticons.add(new Emoticon(R.drawable.smiley_sad, ":-(", ":(", "=(", ":~-("));
		emoticons.add(new Emoticon(R.drawable.smiley_cry, ":'(", ":'C"));
		emoticons.add(new Emoticon(R.drawable.smiley_razz, ":-P", ":p", ":P", ":-p", ";-P", ";p", ";P", ";-p", "=p",
				"=P"));
		emoticons.add(new Emoticon(R.drawable.smiley_slash, ":-\\", ":\\", ":-/", ":/", "=\\", "=/"));
		emoticons.add(new Emoticon(R.drawable.smiley_shocked, ":O", ":o", ":-O", "=-0", "=0"));
		emoticons.add(new Emoticon(R.drawable.smiley_mute, ":-X", ":-x", ":x", "=X", "=x"));
		emoticons.add(new Emoticon(R.drawable.smiley_skeptic, "o_O", "o-O", "oO", "O_o", "O-o", "Oo", "\u00d2\u00f3"));
		emoticons.add(new Emoticon(R.drawable.smiley_neutral, ":-|", ":|"));
		emoticons.add(new Emoticon(R.drawable.smiley_sick, ":-(*)"));
		emoticons.add(new Emoticon(R.drawable.smiley_cool, "8-)"));
		emoticons.add(new Emoticon(R.drawable.smiley_mean, ":->", ">:->", ">;->"));
		emoticons.add(new Emoticon(R.drawable.smiley_xd, "xD", "XD", "xd", "Xd"));
		emoticons.add(new Emoticon(R.drawable.smiley_yell, ">:o", ">:-o", ">:0", ">:-0"));
		emoticons.add(new Emoticon(R.drawable.smiley_kiss, ":-*", ":*", "=*"));
	};

	private static class Emoticon {

		public final Integer drawable;

		public final Pattern pattern;

		/**
		 * Each spelling is passed through Pattern.quote so characters such as ( ) * | match
		 * literally. The spellings are then joined with | inside group 1, and a match needs a
		 * whitespace character directly before the smiley.
		 */
		public Emoticon(final Integer aDrawable, String... aSmiley) {
			drawable = aDrawable;

			String pat = "";
			for (int i = 0; i < aSmiley.length; i++) {
				pat += Pattern.quote(aSmiley[i]);
				if (i != aSmiley.length - 1) {
					pat += "|";
				}
			}
			pattern = Pattern.compile("(?:[^\\S](" + pat + "))|(?:\\1[^\\S])");
		}

		/**
		 * Only hashCode is overridden; equals stays identity-based, so every Emoticon added is
		 * kept. The drawable id decides only its bucket, and with it the set's iteration order.
		 */
		@Override
		public int hashCode() {
			return drawable.intValue();
		}
	}

	/**
	 * Padding the text with a space lets a smiley at index 0 meet the pattern's leading-whitespace
	 * requirement. The padding is removed before returning, and the spans shift left with the
	 * text.
	 */
	public static Spannable getSmiledText(final Context aContext, String aText) {
		// dirty fix / workaround
		// add whitespace on the beginning and the end because of limited regex
		aText = " " + aText + " ";

		SpannableStringBuilder builder = new SpannableStringBuilder(aText);

		for (Emoticon emot : emoticons) {
			Matcher matcher = emot.pattern.matcher(aText);
			while (matcher.find()) {
				// Group 1 bounds exclude the matched whitespace. In the padded " hi :) ", the
				// match runs from 3 to 6, but the span is set on 4 to 6.
				int start = matcher.start(1);
				int end = matcher.end(1);

				// check if span is already set
				boolean isSpanSet = false;
				// A match overlapping an existing smiley span is skipped, unless it fully covers
				// shorter spans, which it then replaces.
				SmileySpan[] spans = builder.getSpans(start, end, SmileySpan.class);
				for (SmileySpan s : spans) {
					int ss = builder.getSpanStart(s);
					int se = builder.getSpanEnd(s);
					// In the padded " :-)) ", take a smile span on 1..4 and a lol match on 1..5:
					// neither bound sticks out and the lengths differ, so the smile span is
					// removed and lol is set. In the reverse order, the lol span ends at 5, which
					// is past 4, so the smile match is skipped.
					if (ss < start || se > end || se - ss == end - start) {
						isSpanSet = true;
					}
				}

				if (!isSpanSet) {
					for (SmileySpan s : spans) {
						builder.removeSpan(s);
					}
					// set span
					SmileySpan span = new SmileySpan(aContext, emot.drawable);
					builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			matcher.reset();
		}

		// remove "dirty fix / workaround"
		builder.delete(0, 1);
		builder.delete(builder.length() - 1, builder.length());

		return builder;
	}

	public static class SmileySpan extends ImageSpan {

		public SmileySpan(final Context aContext, final int aResourceId) {
			super(aContext, aResourceId, ALIGN_BOTTOM);
		}
	}
}
