package de.sydevia.mobile.android.smslib.view;

import android.app.Notification;
import android.content.Context;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NotificationCompatible extends Notification {

	private boolean haveTextDefaultStyles = false;
	private boolean haveTitleDefaultStyles = false;
	private float titleTextSize;
	private float textTextSize;
	private int titleTextColor;
	private int textTextColor;
	private static final String DUMMY_TITLE = "DUMMY_TITLE";
	private static final String DUMMY_TEXT = "DUMMY_TEXT";

	public NotificationCompatible() {
	}

	public NotificationCompatible(Parcel parcel) {
		super(parcel);
	}

	public NotificationCompatible(int icon, CharSequence tickerText, long when) {
		super(icon, tickerText, when);
	}

	/**
	 * Set the Title text on a Notification View, and restore default styles
	 * 
	 * @param viewId The resource ID for the TextView of the title
	 * @param text Replacement text of the title
	 */
	public void setTitleWithDefaultStyles(int viewId, CharSequence text) {
		// Without a contentView this does nothing.
		if (contentView != null) {
			contentView.setTextViewText(viewId, text);
			// The saved styles are reapplied only after retrieveDefaultTextStyles found the title.
			// Otherwise only the text changes.
			if (haveTitleDefaultStyles) {
				contentView.setFloat(viewId, "setTextSize", titleTextSize);
				contentView.setInt(viewId, "setTextColor", titleTextColor);
			}
		}
	}

	/**
	 * Set the standard text on a Notification View, and restore default styles
	 * 
	 * @param viewId The resource ID for the TextView of the text
	 * @param text Replacement text of the notification
	 */
	public void setTextWithDefaultStyles(int viewId, CharSequence text) {
		if (contentView != null) {
			contentView.setTextViewText(viewId, text);
			if (haveTextDefaultStyles) {
				contentView.setFloat(viewId, "setTextSize", textTextSize);
				contentView.setInt(viewId, "setTextColor", textTextColor);
			}
		}
	}

	/**
	 * Get the default Notification TextStyles (size and color) by building a
	 * dummy notification on the specified Context and parsing the default view
	 * declared by that Context and Theme.
	 * 
	 * It needs to be called at least once, from the same context passed as
	 * argument when trying to set replacement titles and text.
	 * 
	 * @param context
	 *            Context used to parse the notification views
	 */
	public void retrieveDefaultTextStyles(Context context) {
		try {
			Notification n = new Notification();
			// The sentinel strings let the inflated TextViews be identified by their text alone.
			n.setLatestEventInfo(context, DUMMY_TITLE, DUMMY_TEXT, null);

			LinearLayout group = new LinearLayout(context);

			// Assumes the inflated root is a ViewGroup. Any other type throws ClassCastException,
			// which the catch below handles.
			ViewGroup event = (ViewGroup) n.contentView.apply(context, group);

			extractStylesRecurse(context, event);

			// The temporary parent only serves the inflation and is emptied afterwards.
			group.removeAllViews();
		} catch (Exception e) {
			// Any failure clears both flags, including values from an earlier successful call.
			haveTitleDefaultStyles = false;
			haveTextDefaultStyles = false;
		}
	}

	/**
	 * Recursively parse a view hierarchy for TextViews that match the DUMMY_TEXT and DUMMY_TITLE 
	 * strings and get their TextStyles
	 * 
	 * @param context Context used to parse views
	 * @param viewParent View group to check
	 */
	private void extractStylesRecurse(Context context, final ViewGroup viewParent) {
		final int childCount = viewParent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (viewParent.getChildAt(i) instanceof TextView) {
				// current child is a TextView, check if it's one we want
				TextView vText = ((TextView) viewParent.getChildAt(i));

				String s = vText.getText().toString();
				// Each style is taken from the first match only. The flags are never cleared on
				// success, so later calls keep the styles already found.
				if (!haveTitleDefaultStyles && DUMMY_TITLE.equals(s)) {
					//Extract Title style
					titleTextColor = vText.getTextColors().getDefaultColor();
					titleTextSize = vText.getTextSize();

					// adjust for screen density
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager systemWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					systemWM.getDefaultDisplay().getMetrics(metrics);
					// getTextSize returns pixels, and setTextSize(float) expects sp. For example,
					// 24px at scaledDensity 1.5 gives 16sp.
					titleTextSize /= metrics.scaledDensity;

					haveTitleDefaultStyles = true;
				} else if (!haveTextDefaultStyles && DUMMY_TEXT.equals(s)) {
					//Extract Text style
					textTextColor = vText.getTextColors().getDefaultColor();
					textTextSize = vText.getTextSize();

					// adjust for screen density
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager systemWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					systemWM.getDefaultDisplay().getMetrics(metrics);
					textTextSize /= metrics.scaledDensity;

					haveTextDefaultStyles = true;
				}
			} else if (viewParent.getChildAt(i) instanceof ViewGroup) {
				extractStylesRecurse(context, (ViewGroup) viewParent.getChildAt(i));
			}
		}
	}
}
