package de.sydevia.mobile.android.smslib.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;

/**
 * Helper class that provides monitoring for a map of capabilities / features of the StratomobileSMSExtension.
 *
 */
public abstract class AbstractCapabilitesInfo extends HashMap<String, String>
{
	private static final long serialVersionUID = 1L;
	
	/** Interface implemented by the activity which contains the capabilities view. */
	public interface ICapabilitiesViewHandler {
		/** Prepares the capabilities action view. */
		void onPrepareActionView(Context context, View actionView);
		/** Updates the capabilities info view inside the stratomobileSMSPopup. */
		void onUpdatePopupView(Context context, View stratomobileSMSPopup);
		/** The layout resource used for the stratomobileSMSPopup view. */
		int getPopupLayoutResourceId();
		/** Gets called when creating the title line in the popup. */
		CharSequence onUpdateCapabilitiesInfo();
	}
	
	/** A listener which gets notified if capabilities change. */
	public interface ICapabilitiesChangedListener {
		void onCapabilitiesChanged();
	}

	/** An optional listener that is called if a capability changes. */
	private ICapabilitiesChangedListener changeListener;

	/**
	 * Optional.
	 * @see ICapabilitiesChangedListener#onCapabilitiesChanged()
	 * */
	public final void setOnChangedListener(ICapabilitiesChangedListener listener) {
		// Only one listener is held; a new call replaces the previous one, and null turns
		// notifications off.
		changeListener = listener;
	}

	/**
	 * If the map is not empty.
	 * @see #setCapabilites(String)
	 */
	public final boolean hasCapabilities() {
		return size() > 0;
	}
	
	/**
	 * <p>Sets the backend's features from the given String, which is a concatenation of capability values.
	 * Example String: "freemessage = 0 & auto_blacklist = 1 & chainletter_warning = 1".</p>
	 * <p>The method notifies the change listener after all capabilities have been flushed to the map.</p>
	 * 
	 * The string MUST follow the following format:
	 * <ul>
	 * <li>Key/Value pairs must be concated by '&'</li>
	 * <li>The key/value association must be separated by '='</li>
	 * </ul>
	 * */
	public final void setCapabilites(String capabilitiesString) {
		
		// Null or empty input leaves the map unchanged and does not notify the listener.
		if(TextUtils.isEmpty(capabilitiesString))
			return;
		
		// Example: "a=1&b=2" stores a→1 and b→2. Spaces are kept, so "freemessage = 0" stores key
		// "freemessage " with value " 0".
		String[] keyvalueParts = capabilitiesString.split("&");
		
		String[] keyval = null;
		// A part without exactly one '=' ("c" or "d=1=2") is skipped. Existing keys are
		// overwritten, and keys absent from the string are kept.
		for(String s : keyvalueParts) {
			keyval = s.split("=");
			if(keyval.length == 2)
				setCapabilitySilently(keyval[0], keyval[1]);
		}
		
		// Fires once after all pairs are stored, even if no pair was valid.
		if(changeListener != null)
			changeListener.onCapabilitiesChanged();
	}
	
	/**
	 * Overwrites key and value pair if existing, otherwise sets a new key/value.
	 * After setting the new value, {@link #setOnChangedListener(ICapabilitiesChangedListener)} is notified.
	 * To set capabilities without calling the listener, use {@link #setCapabilitySilently(String, String)}.
	 * */
	protected void setCapability(String key, String value) {
		setCapabilitySilently(key, value);
		if(changeListener != null)
			changeListener.onCapabilitiesChanged();
	}
	
	/**
	 * The default implementation just calls {@link #put(String, Object)}.<br/>
	 * Does NOT call {@link #setOnChangedListener(ICapabilitiesChangedListener)}.
	 * 
	 * @see {@link #setCapabilites(String)} 
	 */
	protected void setCapabilitySilently(String key, String value) {
		put(key, value);
	}
	
	/**
	 * Notifies the extension of newly sent messages. Does only fire {@link #setOnChangedListener(ICapabilitiesChangedListener)} if actually changes happen.
	 * @see #onUpdateSentSms(int)
	 */
	public final void updateSentSms(int noOfMessages) {
		
		// The listener is called only when the subclass reports a change.
		boolean changed = onUpdateSentSms(noOfMessages);
		
		if(changed && changeListener != null)
			changeListener.onCapabilitiesChanged();
	}
	
	/**
	 * Implementations can enhance the capability set by a number of sent SMS.
	 * @return If the capabilities have changed (which calls the change listener) or not.
	 */
	protected boolean onUpdateSentSms(int noOfMessages) {
		// By default sent messages never change the capabilities.
		return false;
	}
}
