/*
 * Reads update fields out of a push bundle whose values are all strings. The version getters parse
 * them as integers, and title and text are shortened to fixed lengths. Missing or unparsable
 * versions give -1, and missing text gives an empty string.
 */
package de.sydevia.mobile.android.smslib.services.update;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class PushUpdateData {
	private final Bundle bundle;

	public PushUpdateData( Bundle data ) {
		this.bundle = data;
	}
	
	public int getBlacklistVersion() {
		// Example: "7" gives 7. "abc" is logged and gives -1, as does a missing key.
		if ( bundle.containsKey( "blacklistVersionLT" ) ) {
			try {
				return Integer.parseInt( bundle.getString( "blacklistVersionLT" ) );
			} catch ( NumberFormatException ignore ) { Log.w("PushUpdateProcessor", ignore ); }
		}	
		return -1;
	}

	public int getCurrentVersion() {
		if ( bundle.containsKey( "currentVersion" ) ) {
			try {
				return Integer.parseInt( bundle.getString( "currentVersion" ) );
			} catch ( NumberFormatException ignore ) { Log.w("PushUpdateProcessor", ignore ); }
		}	
		return -1;
	}

	public String getText() {
		if ( bundle.containsKey( "text" ) ) {
			String text = bundle.getString( "text" );
			// Text is cut to at most 160 characters. Example: 200 characters become the first 160.
			return TextUtils.substring( text , 0, Math.min( text.length(), 160 ) );  
		}	
		return "";		
	}

	public String getTitle() {
		if ( bundle.containsKey( "title" ) ) {
			String text = bundle.getString( "title" );
			// Titles are cut to at most 30 characters.
			return TextUtils.substring( text , 0, Math.min( text.length(), 30 ) );  
		}	
		return "";		
	}
}
