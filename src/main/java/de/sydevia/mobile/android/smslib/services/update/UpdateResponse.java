/*
 * Parses an update check reply. onResponseReceived maps the status code to success and
 * notModified, takes the Last-Modified header, and reads the body into a JSON object. The getters
 * read keys from that object: current, force, note, and their titles and texts. Parse failures are
 * stored as the throwable rather than thrown. The getters that read json need hasNoJson() to be
 * false first, since json stays null when the body was empty or wasn't an object.
 */
package de.sydevia.mobile.android.smslib.services.update;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;

public class UpdateResponse extends AbstractServiceResponse<UpdateAction> {
	private static final String TAG = "de.sydevia.mobile.android.smslib.services.update.c";
	
	private boolean notModified;
	private Date lastModified;
	private JSONObject json;
	private List<Integer> forceVersions;

	public UpdateResponse( final UpdateAction action ) {
		super( action );		
	}
	
	public boolean hasNoContent() {
		// A HEAD reply has no body, so it is always reported as having no content.
		return getBody() == null || TextUtils.isEmpty( getBody() );
	}
	
	public boolean isNotModified() {
		return notModified;
	}
	
	/**
	 * Probing with 0 asks whether the reply holds any note. A missing note gives -1, so 0 <= -1 is
	 * false.
	 */
	public boolean hasNote() {
		return this.isNoteVersion( 0 );
	}

	public boolean hasUpdate() {
		return this.isUpdateAvailable( 0 );
	}
	
	@Override
	protected UpdateAction parseAction( String actionVal ) {
		return UpdateAction.fromString( actionVal );
	}

	public boolean isForced( int version ) {
		// Example with force [10,15]: version 12 gives false, since it isn't listed and isn't
		// below 10. Version 9 gives true because it is below the minimum. Version 15 gives true
		// because it is listed.
		return getForceVersions().contains( version ) || version < getMinForceVersion();
	}

	public boolean isNoteVersion( int version ) {
		return version <= getNoteVersion();
	}

	public boolean isUpdateAvailable( int version ) {
		return version < getCurrentVersion();
	}

	@Override
	protected void onResponseReceived() {
		super.onResponseReceived();
		
		notModified = false;
		StatusLine statusLine = getHttpResponse().getStatusLine();
		switch( statusLine.getStatusCode() ) {			
			// 304 counts as success with notModified set. Only 200, 201, 202 and 204 count as
			// plain success. Any other code fails and resolveErrorFromStatus sets the error.
			case 304:
				notModified = true;
				success = true;
				break;
			case 204:
			case 200:
			case 201:
			case 202:
				success = true;
				break;
			default:
				success = false;
				resolveErrorFromStatus();
				break;
		}

		try {
			for ( Header header : getHeaders() ) {
				// When the header appears more than once, the last one parsed wins. A bad date
				// sets the throwable and leaves any earlier value.
				if (header.getName().equalsIgnoreCase("Last-Modified")) {
					try {
						lastModified = DateUtils.parseDate( header.getValue() );
					} catch (DateParseException e) {
						this.setThrowable( new IllegalArgumentException( "Parsing of Last-Modified Date header failed" ) );
					}
				}
			}

			if (lastModified == null) {
				Log.w(TAG, "Last-Modified Header not found");
			}

			if ( !TextUtils.isEmpty( body ) ) {
               	// Keeps the text from the first '{' to the last '}'. Example:
               	// callback({"current":14}) becomes {"current":14}. Without a '{' the substring
               	// starts at -1, throws IndexOutOfBoundsException, and that is stored as the
               	// throwable.
               	body = body.substring( body.indexOf("{"), body.lastIndexOf("}") + 1 );
				Object json = new JSONTokener( body ).nextValue();
               	if ( json instanceof JSONObject) {
               		this.json = (JSONObject) json;
				} else {
               		this.setThrowable( new IllegalArgumentException( "Couldn't find a valid JSON object" ) );
				}
			}
		} catch ( IndexOutOfBoundsException e ) {
			this.setThrowable( e );
		} catch ( JSONException e ) {
			this.setThrowable( e );
		}
	}
	
	public int getCurrentVersion() {
		return json.optInt( "current", -1 );
	}
	
	public String getCurrentText() {
		return json.optString( "currentText", "" );
	}

	public String getCurrentTitle() {
		return json.optString( "currentTitle", "" );
	}
	
	/**
	 * Built once and cached. Entries that aren't integers are skipped, and a missing "force" array
	 * gives an empty list.
	 */
	public List<Integer> getForceVersions() {
		if ( null == forceVersions ) {
			if ( json.optJSONArray( "force" ) != null ) {
				JSONArray forceVersionsJson = json.optJSONArray( "force" );
				if ( null != forceVersionsJson ) {
					forceVersions = new ArrayList<Integer>(forceVersionsJson.length());
					for ( int i = 0 ; i < forceVersionsJson.length(); i++ ) {
						try {
							forceVersions.add( forceVersionsJson.getInt( i ) );
						} catch ( JSONException ignore ) {}
					}
				}
			} else {
				forceVersions = Collections.emptyList();
			}
		}
		return forceVersions;
	}

	public String getForceText() {
		return json.optString( "forceText", "" );
	}

	public String getForceTitle() {
		return json.optString( "forceTitle", "" );
	}

	public Date getLastModified() {
		return lastModified;
	}

	public int getMinForceVersion() {
		List<Integer> versions = getForceVersions();
		// An empty force list gives -1, so isForced then only matches listed versions, which means
		// none.
		if ( versions.size() > 0 ) {
			return Collections.min( versions );
		}
		return -1;
	}

	public int getNoteVersion() {
		return json.optInt( "note", -1 );
	}

	public String getNoteText() {
		return json.optString( "noteText", "" );
	}

	public String getNoteTitle() {
		return json.optString( "noteTitle", "" );
	}

	public boolean hasNoJson() {
		// True for failed replies, a missing object or an empty object {}.
		return !isSuccess() || json == null || json.length() <= 0;
	}

	public boolean isForcedNow() {
		return isForced( 0 );
	}
	
}
