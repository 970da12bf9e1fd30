/*
 * A response to a blacklist request that can also parse a fetched list. When the response is
 * rebuilt from a Parcelable, the action is recovered through BlacklistAction.fromAction.
 * getEntries reads the JSON body filled in by the request.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import android.os.Parcelable;

import app.data.model.BlacklistEntry;
import app.messaging.notify.AppLogger;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specialized blacklist service response.
 * Provides a list of blacklisted entries.
 */
public class BlacklistServiceResponse extends
        AbstractServiceResponse<BlacklistAction> {

    /**
     * Constructs a new BlacklistServiceResponse.
     * 
     * @param parcel
     *            The Parcelable representation of this response.
     */
    public BlacklistServiceResponse(Parcelable parcel) {
        super(parcel);
    }

    /**
     * Constructs a new BlacklistServiceResponse.
     * 
     * @param action
     *            The action of request.
     */
    public BlacklistServiceResponse(BlacklistAction action) {
        super(action);
    }

    /**
     * @see AbstractServiceResponse#parseAction(String)
     */
    @Override
    protected BlacklistAction parseAction(String rawAction) {
        return BlacklistAction.fromAction(rawAction);
    }

    /**
     * Expects a JSON object whose array is stored under the key named by BlacklistJsonKey.entries,
     * and turns each element into a BlacklistEntry. On any JSONException it logs a warning and
     * returns the entries parsed so far. That happens on a malformed body, a missing key or an
     * element that is not an object. The result is never null, and it may be empty.
     */
    public List<BlacklistEntry> getEntries() {
        final List<BlacklistEntry> entries = new ArrayList<BlacklistEntry>();
        try {
            final JSONObject json;
            json = new JSONObject(body);
            final JSONArray jsonArray = json
                    .getJSONArray(BlacklistEntry.BlacklistJsonKey.entries.name());
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject current = jsonArray.getJSONObject(i);
                entries.add(new BlacklistEntry(current));
            }
        } catch (JSONException e) {
            AppLogger.logWarn("BlacklistServiceResponse", e.getMessage());
        }
        return entries;
    }
};
