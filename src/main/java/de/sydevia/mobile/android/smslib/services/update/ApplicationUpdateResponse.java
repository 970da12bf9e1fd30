/*
 * Reads the server's reply to an update check. The status code sets success and whether the
 * content changed, the Last-Modified header is kept, and the body is parsed into a JSON object.
 * Getters then read the latest version, the list of forced versions and the note version from that
 * object, along with their title and text strings, and compare them with a version number the
 * caller passes in. The no-argument shorthands make the same comparisons for version 0. Parse
 * failures are recorded through setException rather than thrown.
 */
package de.sydevia.mobile.android.smslib.services.update;

import android.text.TextUtils;
import android.util.Log;

import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApplicationUpdateResponse extends AbstractServiceResponse<ApplicationUpdateAction> {

	private static final long serialVersionUID = 2376085680703151201L;
	private static final String TAG = ApplicationUpdateResponse.class.getCanonicalName();

	private static final String FIELD_CURRENT = "current";
	private static final String FIELD_CURRENT_TITLE = "currentTitle";
	private static final String FIELD_CURRENT_TEXT = "currentText";

	private static final String FIELD_FORCE = "force";
	private static final String FIELD_FORCE_TITLE = "forceTitle";
	private static final String FIELD_FORCE_TEXT = "forceText";

	private static final String FIELD_NOTE = "note";
	private static final String FIELD_NOTE_TITLE = "noteTitle";
	private static final String FIELD_NOTE_TEXT = "noteText";

	private Date lastModified;
	private boolean isModified;
	private JSONObject json;
	private List<Integer> forceList;

	public ApplicationUpdateResponse(ApplicationUpdateAction serviceAction) {
		super(serviceAction);
	}

	@Override
	protected void onSetResponse() {
		super.onSetResponse();

		// Content counts as modified by default, and only a 304 clears that, so any other status
		// leaves isModified true.
		isModified = true;

		switch (getResponse().getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
		case HttpStatus.SC_CREATED:
		case HttpStatus.SC_ACCEPTED:
		case HttpStatus.SC_NO_CONTENT:
			isSuccess = true;
			break;
		case HttpStatus.SC_NOT_MODIFIED:
			isModified = false;
			isSuccess = true;
			break;
		// A failure status does not stop the header and body parsing below, so an error body can
		// still end up in json.
		default:
			isSuccess = false;
			parseError();
			break;
		}

		try {
			Header[] headers = getHeaders();
			// The name match is case-sensitive and the last Last-Modified header wins. A value
			// that fails to parse leaves lastModified as it was, null if no earlier header parsed,
			// and records an exception.
			for (Header h : headers) {
				if (h.getName().equals("Last-Modified")) {
					try {
						lastModified = DateUtils.parseDate(h.getValue());
					} catch (DateParseException e) {
						setException(new IllegalArgumentException("Parsing of Last-Modified Date header failed"));
					}
				}
			}

			if (lastModified == null) {
				Log.w(TAG, "Last-Modified Header not found");
			}

			if (!TextUtils.isEmpty(responseBody)) {
				// Keeps the text from the first "{" to the last "}", so a body like
				// cb({"current":5}) becomes {"current":5}. With no "{" the start index is -1, and
				// the resulting IndexOutOfBoundsException is caught below.
				responseBody = responseBody.substring(responseBody.indexOf("{"), responseBody.lastIndexOf("}") + 1);
				JSONTokener tokener = new JSONTokener(responseBody);
				// Only the first value is read from the trimmed text, and anything after it is
				// ignored.
				Object o = tokener.nextValue();
				if (o instanceof JSONObject) {
					json = (JSONObject) o;
				} else {
					setException(new IllegalArgumentException("Couldn't find a valid JSON object"));
				}
			}
		} catch (IndexOutOfBoundsException e) {
			setException(e);
		} catch (JSONException e) {
			setException(e);
		}
	}

	public boolean isEmpty() {
		// Also true after a HEAD request or a 304 response with no body, because json is then
		// never set.
		return !isSuccess() || (json == null || json.length() <= 0);
	}

	/**
	 * Needs a parsed body, since json is null otherwise (see isEmpty). Returns -1 when the field
	 * is missing or can't be turned into an int.
	 */
	public int getCurrent() {
		return json.optInt(FIELD_CURRENT, -1);
	}

	public String getCurrentTitle() {
		return json.optString(FIELD_CURRENT_TITLE, "");
	}

	public String getCurrentText() {
		return json.optString(FIELD_CURRENT_TEXT, "");
	}

	/**
	 * For example, current 12 with currentVersion 10 gives true. A missing field gives -1, so no
	 * version of -1 or more counts as outdated.
	 */
	public boolean isUpdateAvailable(int currentVersion) {
		return currentVersion < this.getCurrent();
	}

	/**
	 * The result is computed once and cached. With no "force" key it is an empty list. If "force"
	 * exists but is not an array, forceList stays null, so null is returned and the lookup runs
	 * again on the next call.
	 */
	public List<Integer> getForce() {
		if (forceList == null) {
			if (json.has(FIELD_FORCE)) {
				JSONArray forceArray = json.optJSONArray(FIELD_FORCE);
				if (forceArray != null) {
					int len = forceArray.length();
					forceList = new ArrayList<Integer>(len);
					for (int i = 0; i < forceArray.length(); i++) {
						try {
							// Entries that getInt can't turn into an int throw JSONException and
							// are skipped, so the list can be shorter than the array.
							forceList.add(Integer.valueOf(forceArray.getInt(i)));
						} catch (JSONException e) {
						}
					}
				}
			} else {
				forceList = Collections.emptyList();
			}
		}

		return forceList;
	}

	public String getForceTitle() {
		return json.optString(FIELD_FORCE_TITLE, "");
	}

	public String getForceText() {
		return json.optString(FIELD_FORCE_TEXT, "");
	}

	public int getLowestForceVersion() {
		List<Integer> forced = getForce();
		// Returns -1 for a null or empty list, and a -1 never forces anyone in isForceNeeded,
		// since versions are compared with <.
		return forced != null && forced.size() > 0 ? Collections.min(forced) : -1;
	}

	public boolean isForceNeeded(int currentVersion) {
		// Example: force [5, 8] gives a lowest of 5. Version 3 is forced because it is below 5,
		// version 8 is forced because it is listed, and version 6 is not forced.
		return (getForce() != null && getForce().contains(currentVersion)) || currentVersion < this.getLowestForceVersion();
	}

	// Convenience shorthand for checks if the calling client version is
	// force-updated
	public boolean isForceUpdate() {
		// This is true only when 0 is listed or the lowest forced version is above 0.
		return isForceNeeded(0);
	}

	public int getNote() {
		return json.optInt(FIELD_NOTE, -1);
	}

	public String getNoteTitle() {
		return json.optString(FIELD_NOTE_TITLE, "");
	}

	public String getNoteText() {
		return json.optString(FIELD_NOTE_TEXT, "");
	}

	public boolean isNoteNeeded(int currentVersion) {
		// Unlike the update check, the bound is inclusive: note 7 applies to versions up to and
		// including 7. A missing note (-1) applies to no version of 0 or more.
		return currentVersion <= getNote();
	}

	@Override
	protected ApplicationUpdateAction getAction(String action) {
		return ApplicationUpdateAction.create(action);
	}

	public boolean isHeaderResponse() {
		// True for a HEAD reply or any reply without body text, which lets callers tell a HEAD
		// check from a full fetch.
		return getBody() == null || TextUtils.isEmpty(getBody());
	}

	public Date getLastModified() {
		return lastModified;
	}

	public boolean isModified() {
		return isModified;
	}

	// Convenience shorthand for result checks if the calling client version is
	// version updated
	public boolean isUpdate() {
		return isUpdateAvailable(0);
	}

	// Convenience shorthand for result checks if the calling client version
	// needs to be shown a note
	public boolean isNote() {
		return isNoteNeeded(0);
	}
}
