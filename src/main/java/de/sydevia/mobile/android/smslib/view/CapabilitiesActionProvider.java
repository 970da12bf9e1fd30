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

import android.support.v4.view.ActionProvider;

import de.sydevia.mobile.android.smslib.R;

import java.util.ArrayList;

/**
 * WARNING: Always call {@link #onDestroy()} in your Activity's onDestroy() method
 */
public class CapabilitiesActionProvider extends ActionProvider
implements Handler.Callback, View.OnLongClickListener, View.OnClickListener {

	private static final String STATE_POPUP_SHOWING = "popupShowing";
	
	private static final int MSG_VIEW_CREATED = 1;
	
	private static final int MSG_SHOW_PROGRESS = 2;
	
	private static final int MSG_HIDE_PROGRESS = 3;
	
	private static final int MSG_SET_VALUE = 4;
	
	private static final int MSG_SET_LABEL = 5;
	
	/**
	 * These are child indices in the ViewSwitcher. The layout's child order must match: value view
	 * first, progress view second.
	 */
	private static final int PROGRESS_SWITCH_VALUE_VIEW = 0;
	
	private static final int PROGRESS_SWITCH_PROGRESS_VIEW = 1;
	
	public interface OnUpdateCapabilitiesPopup {
		/**
		 * Called before the popup is shown.
		 * @param contentView
		 */
		public void onUpdateCapabilitiesPopup(View contentView);
	}
	
	public interface OnCreateActionViewFinished {
		/**
		 * <p><b>Important</b>: onCreateActionView() finished and the ActionView instances can be accessed.</p>  
		 * @param actionProvider the {@link ActionProvider} this was called from
		 * @param view the actionView
		 */
		public void onCreateActionViewFinished(ActionProvider actionProvider, View view);
	}
	
	private final Context context;
	
	private final int popupContentLayout;
	
	private final CharSequence title;
	
	/** click listener attached the actionview's onClick() method */
	private View.OnClickListener clickListener;

	/** callback to be called right after actionview is inflated and available */
	private OnCreateActionViewFinished viewCreatedListener;
	
	/** callback to update popup state */
	private OnUpdateCapabilitiesPopup updatePopupListener;

	/**
	 * Handler(Callback) binds to the Looper of the thread that runs the constructor. Construct
	 * this on the UI thread so all view updates run there.
	 */
	private final Handler handler;
	
	/** Messages that were received before the actionview was available. */
	private final ArrayList<Message> pendingMessages;

	private PopupWindow popup;

	private ViewSwitcher progressSwitch;

	private TextView textValue;

	private TextView textLabel;

	private View rootView;

	private Rect tempRect;

	private CharSequence initialValue;
	
	/** check the status saved in the provided {@link Parcelable} */
	private boolean showPopupAfterRestore;

	
	public CapabilitiesActionProvider(Context context, int popupContentLayout) {
		this(context, popupContentLayout, null);
	}
	
	public CapabilitiesActionProvider(Context context, int popupContentLayoutId, CharSequence title) {
		super(context);
		this.context = context;
		this.popupContentLayout = popupContentLayoutId;
		pendingMessages = new ArrayList<Message>(2);
		handler = new Handler(this);
		this.title = title;
	}

	@Override
	@TargetApi(11)
	public View onCreateActionView() {
		final LayoutInflater inflater = LayoutInflater.from(context);
		
		tempRect = new Rect();
		// API 14 and up use the platform popup menu style; older versions use the library's own
		// attribute.
		popup = new PopupWindow(context, null, 
				Build.VERSION.SDK_INT >= 14 ? android.R.attr.popupMenuStyle :
				R.attr.popupMenuStyle);
		
		/* wrap the popup content in a FrameLayout */
		FrameLayout popupView = new FrameLayout(context);
		popupView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// Lets the frame show the pressed and focused states of its children.
		popupView.setAddStatesFromChildren(true);
		inflater.inflate(popupContentLayout, popupView, true);

		popup.setContentView(popupView);
		popup.setOutsideTouchable(true);
		// The popup is told about touches outside its window and, being focusable, receives key
		// events such as back.
		popup.setFocusable(true);
		popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		/* never add layout-aar here! */
		rootView = inflater.inflate(R.layout.actionview_capabilities, null);

		progressSwitch = (ViewSwitcher) rootView.findViewById(R.id.actionview_capabilities_progress_switch);
		textLabel = (TextView) rootView.findViewById(R.id.actionview_capabilities_label);
		textValue = (TextView) rootView.findViewById(R.id.actionview_capabilities_value);

		rootView.setOnClickListener(this);
		rootView.setOnLongClickListener(this);

		// The initial value is applied once and then cleared, so a later recreated view does not
		// show it again.
		if (initialValue != null && textValue != null) {
			textValue.setText(initialValue);
			initialValue = null;
		}

		// Runs synchronously, before the view is returned and before MSG_VIEW_CREATED is handled.
		if (viewCreatedListener != null) {
			viewCreatedListener.onCreateActionViewFinished(this, rootView);
		}

		// Queued after the views are found, so value and label messages held in pendingMessages
		// are sent again once the views exist.
		handler.sendEmptyMessage(MSG_VIEW_CREATED);
		
		if (showPopupAfterRestore) {
			/* restore the popup state, if set and wait until view is fully created */
			handler.post(new Runnable() {
				@Override
				public void run() {
					onClick(rootView);
				}
			});
		}
		
		return rootView;
	}

	@Override
	public boolean hasSubMenu() {
		return false;
	}

	@Override
	public boolean onPerformDefaultAction() {
		boolean consumed = false;
		if (clickListener != null) {
			clickListener.onClick(rootView);
			consumed = true;
		}
		return consumed;
	}
	
	@Override
	public void onClick(View v) {
		
		// A popup needs an attached anchor; without a window token showAsDropDown cannot show it.
		if (v == null || v.getWindowToken() == null) {
			return;
		}
		
		// Without an update listener the popup is never shown, but the click listener still runs.
		if (updatePopupListener != null) {
			if (!popup.isShowing()) {
				updatePopupListener.onUpdateCapabilitiesPopup(popup.getContentView());

				/* calculate the popup offset */
				int dropDownVerticalOffset = 0;
				// Shifts the popup up by the background's top padding so the visible content meets
				// the anchor's bottom edge. For example, 8 px of padding gives an offset of -8.
				Drawable background = popup.getBackground();
				if (background != null) {
					background.getPadding(tempRect);
					dropDownVerticalOffset = -tempRect.top;
				}

				popup.showAsDropDown(v, 0, dropDownVerticalOffset);
			} else {
				popup.dismiss();
			}
		}
		
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}

	
	@Override
	public boolean onLongClick (View v) {
		
		boolean handled = false;
		
		if (!TextUtils.isEmpty(title)) {

			// This is an internal notification, placed in a Toast. See whether
			// we need to force it on the screen under the action bar, or can leave
			// it where the toast normally goes.
			int[] screenPos = new int[2];
			Rect displayFrame = new Rect();
			v.getLocationOnScreen(screenPos);
			v.getWindowVisibleDisplayFrame(displayFrame);
			final int width = v.getWidth();
			final int height = v.getHeight();
			final int midy = screenPos[1] + height / 2;
			final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			Toast cheatSheet = Toast.makeText(context, title, Toast.LENGTH_SHORT);
			// Example: a screen width of 480 and a button at x=400 with width 48 give a right
			// offset of 480-400-24 = 56. That puts the toast's right edge at the button's centre.
			if (midy < displayFrame.height()) {
				// Show along the top; follow action buttons
				cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT,
						screenWidth - screenPos[0] - width / 2, midy);
			} else {
				// Show along the bottom center
				cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
						height);
			}

			cheatSheet.show();
			handled = true;
		}
		
		return handled;
	}

	/**
	 * @return true, if the popup is currently shown
	 */
	public boolean isPopupShowing() {
		// popup is created in onCreateActionView; before that no popup is showing.
		return popup != null && popup.isShowing();
	}
	
	public Parcelable saveInstanceState() {
		Bundle saveData = new Bundle();
		saveData.putBoolean(STATE_POPUP_SHOWING, popup != null && popup.isShowing());
		return saveData;
	}
	
	/**
	 * @param savedInstanceState
	 */
	public void restoreInstanceState(Parcelable savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		if (!(savedInstanceState instanceof Bundle)) {
			return;
		}
		Bundle bundle = (Bundle) savedInstanceState;
		// Only records the flag; the popup reopens during the next onCreateActionView.
		showPopupAfterRestore = bundle.getBoolean(STATE_POPUP_SHOWING, false);
	}
	
	public void onDestroy() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		/* we have:
		 * - views initialized
		 * - pending messages
		 * - active messages
		 */
		switch (msg.what) {
		// Progress messages that arrive before the switch exists are dropped, not kept.
		case MSG_SHOW_PROGRESS:
			if (progressSwitch != null) {
				if (progressSwitch.getDisplayedChild() != PROGRESS_SWITCH_PROGRESS_VIEW) {
					progressSwitch.setDisplayedChild(PROGRESS_SWITCH_PROGRESS_VIEW);
				}
			}
			return true;
		case MSG_HIDE_PROGRESS:
			if (progressSwitch != null) {
				if (progressSwitch.getDisplayedChild() != PROGRESS_SWITCH_VALUE_VIEW) {
					progressSwitch.setDisplayedChild(PROGRESS_SWITCH_VALUE_VIEW);
				}
			}
			return true;
		case MSG_SET_VALUE:
			if (textValue != null) {
				textValue.setText((CharSequence) msg.obj);
			} else {
				pendingMessages.add(Message.obtain(msg));
			}
			return true;
		case MSG_SET_LABEL:
			if (textLabel != null) {
				textLabel.setText((CharSequence) msg.obj);
			} else {
				pendingMessages.add(Message.obtain(msg));
			}
			break;
		case MSG_VIEW_CREATED:
			/* process pending messages */
			if (pendingMessages.size() > 0) {
				for (Message message : pendingMessages) {
					// Each pending message goes back through the queue in arrival order, after
					// this one finishes. Clearing after the loop works because sendMessage only
					// enqueues and never calls handleMessage directly.
					handler.sendMessage(message);
				}
				pendingMessages.clear();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * <p>Set the callback for the whole ActionView's onClick() method.</p>
	 * <p><b>WARNING</b>: It's not possible to set an OnClickListener on the ActionView!!</p> 
	 * @param listener
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * <p>Set the callback for synchronization purposes.</p>
	 * <p>Use this callback if you need to interact with the ActionView's subviews directly.</p>
	 * <p><b>WARNING</b>: Do NOT use this callback for doing non initial work on the views since
	 * you could get into the race condition (or generally: trouble).</p> 
	 *  
	 * @param listener
	 */
	public void setOnCreateActionViewFinishedListener(OnCreateActionViewFinished listener) {
		this.viewCreatedListener = listener;
	}

	/**
	 * <p>The callback called right before the popup is shown.</p>
	 * @param listener
	 */
	public void setOnUpdateCapabilitiesPopup(OnUpdateCapabilitiesPopup listener) {
		this.updatePopupListener = listener;
	}

	/**
	 * Make the progress spin replacing the value.<br>
	 * The ActionView is rebuilt (eventually - you can't be sure) after device rotation so keep this in mind.
	 * 
	 * @see #hideProgress()
	 */
	public void showProgress() {
		// Goes through the handler, so this may be called from any thread; the switch changes on
		// the handler's thread.
		handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
	}

	/**
	 * Hide the initial progressbar after sending messages.<br>
	 * Use this in combination with {@link #showProgress()}.
	 * @see #showProgress()
	 */
	public void hideProgress() {
		handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
	}

	/** sets an initial value text */
	public void setInitialCapabilitiesValue(CharSequence initialValue) {
		// Only read in onCreateActionView, so set it before the action view is created.
		this.initialValue = initialValue;
	}
	
	/**
	 * <p>Sets the value text. If the ActionView is not created yet, the value is kept
	 * and applied once onCreateActionView() has finished.</p>
	 */
	public void setCapabilitiesValue(CharSequence value) {
		handler.sendMessage(handler.obtainMessage(MSG_SET_VALUE, value));
	}

	public void setLabelText(CharSequence text) {
		handler.sendMessage(handler.obtainMessage(MSG_SET_LABEL, text));
	}
	
}
