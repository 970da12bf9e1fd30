package de.sydevia.mobile.android.smslib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.ActionProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

/**
 * ActionView mit Fähigkeiten (Capabilities)
 */
public class CapabilitiesActionView extends ActionProvider implements Handler.Callback, View.OnLongClickListener, View.OnClickListener {

	/**
	 * Called once per onCreateActionView(), after the child views are found and pending text is applied, and before
	 * queued messages are resent.
	 */
	public interface InflateListener {
		void onInflated(ActionProvider actionView, View view);
	}

	/**
	 * Called just before the popup is shown, with the popup's content container, so its content
	 * can be refreshed.
	 */
	public interface PopupListener {
		void onUpdateCapabilitiesPopup(View view);
	}

	/** Context zum Erzeugen verschiedener Android-Features */
	private final Context context;

	/** Handler */
	private final Handler handler;

	/** Nachricht, die noch gesetzt werden soll, sobald der View bereit ist */
	private final ArrayList<Message> pendingMessages;

	/** ResID des Popup-Layouts, das mit dem Popup-Window verwendet werden soll */
	private final int layoutResId;

	/** Zu zeigender Text, wenn die alternative View-Funktion (Langer Klick) gewählt wird. */
	private final CharSequence toastText;

	/** Listener für die View-Expansion */
	private InflateListener inflateListener;

	/** Kompletter View */
	View view;

	/** Umschalter zwischen Fortschritt und Wert */
	private ViewSwitcher progressSwitch;

	/** Labeltext */
	private TextView labelView;

	/** Wert-Text */
	private TextView valueView;

	/** Das Popup-Window, das sich beim normalen Klicken öffnen soll */
	private PopupWindow popup;

	/** Listener des äußeren Views */
	private View.OnClickListener clickListener;

	/** Listener zur Aktualisierung des Popups */
	private PopupListener popupListener;

	/** War das Popup beim Speichern des Zustands sichtbar? */
	private boolean popupShowing;

	/** Bevor der dynamische Inhalt gesetzt werden kann, muss dieser hier gespeichert werden */
	private CharSequence pendingText;

	/** Padding */
	private Rect padding;

	/**
	 * Erzeugt eine neue Instanz von CapabilitiesActionView.
	 * 
	 * @param context
	 * Context
	 * @param layoutResId
	 * Layout des Popup-Fensters
	 * @param toastText
	 * Text, der beim langen Klick angezeigt wird
	 */
	public CapabilitiesActionView(final Context context, final int layoutResId, final CharSequence toastText) {
		super(context);
		this.context = context;
		this.layoutResId = layoutResId;
		// Holds copies of messages that arrived before onCreateActionView() created the views; message 1 resends
		// them.
		this.pendingMessages = new ArrayList<Message>(2);
		// This handler dispatches to handleMessage on the constructing thread's looper, so all
		// view updates run there, and the constructing thread needs a looper.
		this.handler = new Handler(this);
		this.toastText = toastText;
	}

	/**
	 * Stellt den gespeicherten Zustand wieder her
	 * 
	 * @param state
	 * der mit {@link #saveState()} gespeicherte Zustand
	 */
	public void restoreState(Parcelable state) {
		// Only the popup flag is restored. onCreateActionView() reads it to reopen the popup, so this must run
		// before onCreateActionView().
		if (state != null && state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			popupShowing = bundle.getBoolean("popupShowing", false);
		}
	}

	/**
	 * Setzt den Click-Listener für den äußeren View (nicht für den Knopf!)
	 * 
	 * @param listener
	 * Listener
	 */
	public void setClickListener(final View.OnClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Setzt den Listener, der nach dem Erzeugen des Views aufgerufen wird
	 * 
	 * @param listener
	 * Listener
	 */
	public void setInflateListener(final InflateListener listener) {
		this.inflateListener = listener;
	}

	/**
	 * Setzt die zu aktualisierenden Capabilities für das Popup
	 * 
	 * @param listener
	 * Listener zur Aktualisierung der PopupCapabilities
	 */
	public void setPopupListener(final PopupListener listener) {
		this.popupListener = listener;
	}

	/**
	 * Setzt den Wert, der abgebildet werden soll
	 * 
	 * @param value
	 */
	public void setValue(final CharSequence value) {
		// Sent through the handler rather than set directly, so it works before the views exist;
		// what 4 sets the value text.
		handler.sendMessage(handler.obtainMessage(4, value));
	}

	@Override
	public boolean hasSubMenu() {
		return false;
	}

	/**
	 * Setzt den Wert, der beim Erzeugen des Views gesetzt wird
	 * 
	 * @param text
	 */
	public void setPendingValue(final CharSequence text) {
		// Read only once, by onCreateActionView(); afterwards the value must be changed with setValue.
		this.pendingText = text;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateActionView() {

		final LayoutInflater inflater = LayoutInflater.from(context);

		this.padding = new Rect();

		// Below API 14 the app's own popupMenuStyle attribute replaces the platform one.
		this.popup = new PopupWindow(context, null, Build.VERSION.SDK_INT >= 14 ? android.R.attr.popupMenuStyle : app.resources2.Attrs.popupMenuStyle);
		final FrameLayout popupContainer = new FrameLayout(context);
		popupContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The container's drawable state also includes its children's states, e.g. pressed.
		popupContainer.setAddStatesFromChildren(true);
		inflater.inflate(layoutResId, popupContainer, true);
		this.popup.setContentView(popupContainer);
		this.popup.setOutsideTouchable(true);
		this.popup.setFocusable(true);
		this.popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Inflated without a parent, so the layout's root layout params are not applied here.
		view = inflater.inflate(app.resources2.LayoutIds.actionview_capabilities, null);

		progressSwitch = (ViewSwitcher) view.findViewById(app.resources2.ViewIds.actionview_capabilities_progress_switch);
		labelView = (TextView) view.findViewById(app.resources2.ViewIds.actionview_capabilities_label);
		valueView = (TextView) view.findViewById(app.resources2.ViewIds.actionview_capabilities_value);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);

		// Applied and cleared, so it takes effect once; a queued setValue resent afterwards
		// overrides it.
		if (pendingText != null) {
			valueView.setText(pendingText);
			pendingText = null;
		}

		if (inflateListener != null) {
			inflateListener.onInflated(this, view);
		}

		// Queued only after the views exist, so resent messages find them and are not held back
		// again.
		handler.sendEmptyMessage(1);

		if (popupShowing) {
			// Posted rather than called, so the popup opens after the returned view can be
			// attached; onClick does nothing while the view has no window token.
			handler.post(new PopupShowRunnable(this));
		}

		return view;
	}

	@Override
	public boolean onPerformDefaultAction() {
		// Returns true only when an outer click listener handled the click.
		if (clickListener != null) {
			clickListener.onClick(view);
			return true;
		}
		return false;
	}

	/**
	 * Zeigt den Fortschritt an ([statischer] Fortschrittsbalken)
	 */
	public void showProgress() {
		handler.sendEmptyMessage(2);
	}

	/**
	 * Verstecke das Popup-Fenster, falls es gezeigt wurde
	 */
	public void dismiss() {
		// popup exists only after onCreateActionView() has run.
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	@Override
	public boolean handleMessage(final Message msg) {
		// Message codes: 1 resends held messages, 2 shows the progress child, 3 shows the value
		// child, 4 sets the value text, 5 sets the label text.
		switch (msg.what) {
		case 1:
			// Liefere nachträglich eingegangene Nachrichten aus
			if (pendingMessages.size() > 0) {
				// Resent messages go to the back of the queue and run after any message that is
				// already waiting.
				for (Message m : pendingMessages) {
					handler.sendMessage(m);
				}
				pendingMessages.clear();
			}
			return true;
		case 5:
			if (labelView != null) {
				labelView.setText((CharSequence) msg.obj);
			} else {
				// Kopie, da die Nachricht nach der Verarbeitung recycelt wird
				pendingMessages.add(Message.obtain(msg));
			}
			return false;
		case 2:
			// Child 1 is the progress and child 0 the value; the check avoids switching to a child
			// that is already displayed.
			if (progressSwitch != null && progressSwitch.getDisplayedChild() != 1) {
				progressSwitch.setDisplayedChild(1);
			}
			return true;
		case 3:
			if (progressSwitch != null && progressSwitch.getDisplayedChild() != 0) {
				progressSwitch.setDisplayedChild(0);
			}
			return true;
		case 4:
			if (valueView != null) {
				valueView.setText((CharSequence) msg.obj);
			} else {
				// Kopie, da die Nachricht nach der Verarbeitung recycelt wird
				pendingMessages.add(Message.obtain(msg));
			}
			return true;
		default:
			break;
		}

		return false;
	}

	/**
	 * Speichert den Zustand des Popups
	 * 
	 * @return der Zustand
	 */
	public Parcelable saveState() {
		Bundle bundle = new Bundle();
		// Before onCreateActionView() there is no popup, so the flag is left out and restoreState later reads
		// false.
		if (popup != null) {
			bundle.putBoolean("popupShowing", popup.isShowing());
		}
		return bundle;
	}

	/**
	 * Zeigt den Wert an ([statischer] Fortschrittsbalken)
	 */
	public void showValue() {
		handler.sendEmptyMessage(3);
	}

	/**
	 * Öffnet die Popup-Ansicht
	 * 
	 * @param v
	 * View
	 */
	@Override
	public void onClick(final View v) {
		// Ignored while the view is not attached to a window, since the popup needs a window token
		// to anchor to.
		if (v != null && v.getWindowToken() != null) {

			// Without a popup listener the popup never opens, but the click still reaches the
			// outer listener.
			if (popupListener != null) {
				if (!popup.isShowing()) {
					popupListener.onUpdateCapabilitiesPopup(popup.getContentView());

					int xoffset = 0;
					int yoffset = 0;

					Drawable d = popup.getBackground();
					if (d != null) {
						// Moves the popup up by the background's top padding so its visible edge
						// meets the anchor; a top padding of 8 gives yoffset -8.
						d.getPadding(padding);
						yoffset -= padding.top;
					}

					popup.showAsDropDown(v, xoffset, yoffset);
				} else {
					popup.dismiss();
				}
			}

			if (clickListener != null) {
				clickListener.onClick(v);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// With no toast text the long click is not consumed.
		if (TextUtils.isEmpty(toastText))
			return false;

		int[] pos = new int[2];
		Rect rect = new Rect();

		v.getLocationOnScreen(pos);
		v.getWindowVisibleDisplayFrame(rect);

		final int width = v.getWidth();
		final int height = v.getHeight();
		// r is the view's vertical centre on screen; a top of 100 and a height of 48 give 124.
		final int r = pos[1] + height / 2;

		// Bildschirmbreite
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);

		// While that centre lies within the visible frame's height, the toast is placed at the
		// view's centre measured from the right edge; screenWidth 480 and x 400 give an offset of
		// 80. Otherwise it is centred at the bottom, raised by the view's height.
		if (r < rect.height()) {
			int x = pos[0] + (width / 2);
			toast.setGravity(Gravity.RIGHT | Gravity.TOP, screenWidth - x, r);
		} else {
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, height);
		}

		toast.show();
		return true;
	}

}
