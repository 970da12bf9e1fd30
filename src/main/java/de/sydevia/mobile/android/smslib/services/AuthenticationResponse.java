/*
 * Response type for ServiceAction calls that adds a redirect flag set on status 302, a parser
 * turning a JSON array body into a ServiceType-to-Uri table, and access to the Location header.
 */
package de.sydevia.mobile.android.smslib.services;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.messaging.notify.AppLogger;

public class AuthenticationResponse extends AbstractServiceResponse<ServiceAction> {

    private boolean redirected = false;

    public AuthenticationResponse(ServiceAction action) {
        super(action);
    }

    @Override
    protected ServiceAction parseAction(String name) {
        return ServiceAction.findByName(name);
    }

    @Override
    protected void onResponseReceived() {
        // Runs at the end of setResponse; only 302 sets the flag, other redirect codes such as 301
        // do not.
        if (302 == getStatusCode2()) {
            redirected = true;
        }
    }

    /**
     * JSON field names read from each entry of a discovery array body.
     */
    public static enum DiscoveryKey {
        baseURI("baseURI"),
        atName("@name");

        public final String key;

        DiscoveryKey(String key) {
            this.key = key;
        }
    }

    /**
     * Entries are skipped when ServiceType.fromName gives null or baseURI is missing or empty,
     * since optString yields an empty string for absent keys; a later entry of the same type
     * replaces an earlier one in the table.
     */
    public Hashtable<ServiceType, Uri> getDiscoveredUris() {
        Hashtable<ServiceType, Uri> result = new Hashtable<ServiceType, Uri>();
        AppLogger.logVerbose("AuthentificationResponse", "getDiscoveredUris");
        try {
            JSONArray discoveryArray = new JSONArray(body);
            for (int i = 0; i < discoveryArray.length(); i++) {
                JSONObject discoveryEntry = discoveryArray.getJSONObject(i);
                ServiceType type = ServiceType.fromName(discoveryEntry.optString(DiscoveryKey.atName.key));
                String baseUri = discoveryEntry.optString(DiscoveryKey.baseURI.key);
                if (type != null && !TextUtils.isEmpty(baseUri)) {
                    AppLogger.logError("AuthentificationResponse", type + " " + baseUri);
                    result.put(type, Uri.parse(baseUri));
                }
            }
        } catch (JSONException e) {
            // on malformed JSON the result keeps the entries parsed so far
        }
        return result;
    }

    public String getResponseBody() {
        return body;
    }

    public URI getLocation() {
        // Returns null when the Location value is not valid URI syntax.
        String locationHeader = httpResponse.getFirstHeader("Location").getValue();
        try {
            URI result = new URI(locationHeader);
            return result;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public boolean isRedirected() {
        return redirected;
    }
}
