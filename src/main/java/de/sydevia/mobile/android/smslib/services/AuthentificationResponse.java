package de.sydevia.mobile.android.smslib.services;

import android.net.Uri;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response to login token, session and discovery requests. The body is either the login token or a
 * JSON array of service URIs.
 */
public class AuthentificationResponse extends AbstractServiceResponse<AuthentificationAction> {
	
	/**
	 * Identifier for serialization.
	 */
	private static final long serialVersionUID = 3767735629762238617L;
	/**
	 * The tag for logging messages.
	 */
	private static final String TAG = "AuthentificationResponse";
	
	// No initializer: it would reset the value set by the super constructor.
	private boolean isRedirect;

	public enum Node {
		baseURI("baseURI"),
		atName("@name");
		
		public final String name;
		
		private Node(String name) {
			this.name = name;
		}
	}
	
	public AuthentificationResponse(AuthentificationAction action) {
		super(action);
	}

	public AuthentificationResponse(AuthentificationAction action, HttpResponse response) {
		super(action, response);
	}

	@Override
	protected AuthentificationAction getAction(String action) {
		return AuthentificationAction.create(action);
	}

	@Override
	protected void onSetResponse() {
		// Runs from the super constructor. A 302 is also a failure there, so isRedirect implies
		// isSuccess is false.
		if (this.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
			this.isRedirect = true;
		}
	}

	/**
	 * @return <code>true</code> if the response was a redirect (status 302).
	 */
	public boolean isRedirect() {
		return this.isRedirect;
	}

	/**
	 * @return the URI of the Location header, or {@code null} if it is not a valid URI.
	 */
	public URI getRedirectLocation() {
		// Needs a Location header. A value that is not a valid URI gives null.
		String loc = this.httpResponse.getFirstHeader("Location").getValue();
		URI uri = null;
		try {
			uri = new URI(loc);
		} catch (URISyntaxException e) {
		}

		return uri;
	}

	public String getLogintoken() {
		return this.responseBody;
	}

	public Hashtable<ServiceName, Uri> getDiscoveredUris() {
		Hashtable<ServiceName, Uri> disco = new Hashtable<ServiceName, Uri>();
		Log.d(TAG, "getDiscoveredUris");
		try {
			/*
			 * The response body is read as JSONArray.
			 */
			JSONArray json = new JSONArray(this.responseBody);
			// Expects objects with "@name" and "baseURI". Entries with an unknown name or an empty
			// URI are skipped, and a later duplicate name replaces the earlier one.
			for (int i = 0; i < json.length(); ++i) {
				JSONObject entry = json.getJSONObject(i);
				String name = entry.optString(Node.atName.name);
				ServiceName sName = ServiceName.fromString(name);
				String uri = entry.optString(Node.baseURI.name);
				if (sName != null && !TextUtils.isEmpty(uri)) {
					Log.v(TAG, sName + " " + uri);
					disco.put(sName, Uri.parse(uri));
				}
			}
		} catch (JSONException e) {
		}

		// On malformed JSON the entries collected so far are returned, possibly none.
		return disco;
	}

	public String getSessionID() {
		String id = "";
		
		// Empty string when no Set-Cookie header starts with JSESSIONID. The last match wins.
		for (Header header : this.httpResponse.getHeaders("Set-Cookie")) {
			if (header.getValue().startsWith("JSESSIONID=")) {
				id = header.getValue().substring("JSESSIONID=".length()).split(";", 2)[0];
			}
		}
		
		return id;
	}
}
