/*
 * Builds the HTTP request for a pull. It sends either a conditional HEAD, which tells
 * ApplicationUpdateService whether the resource changed since the stored timestamp, or a GET
 * asking for JSON. executeWithoutSession fills the UpdateResponse, which parses status, headers
 * and body.
 */
package de.sydevia.mobile.android.smslib.services.update;

import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.cookie.DateUtils;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.BaseRequest;

public class UpdateRequest extends BaseRequest<UpdateAction, UpdateResponse> {
	private boolean forceHead;
	private long lastModifiedTime;
	private final String uri;

    public UpdateRequest( AbstractService service, boolean forceHead, long lastModifiedTime, String updateUri ) {
        super( service );
        this.forceHead = forceHead;
        this.lastModifiedTime = lastModifiedTime;
        this.uri = updateUri;
    }
    
	@Override
	public UpdateAction getAction() {
		return UpdateAction.PULL;
	}

	@Override
	public UpdateResponse call() {
		UpdateResponse result = null;
		HttpUriRequest request = null;
		if (forceHead) {
			result = new UpdateResponse(this.getAction());
			request = new HttpHead( this.uri );
            // lastModifiedTime is 0 when no timestamp is stored, so the header then carries the
            // epoch and the server reports the resource as modified.
            request.addHeader( "If-Modified-Since", DateUtils.formatDate( new Date( lastModifiedTime ), "EEE, dd MMM yyyy HH:mm:ss 'GMT'" ) );
		} else {
			result = new UpdateResponse(this.getAction());
			request = new HttpGet( this.uri );
			request.setHeader("Accept", "application/json");
		}
        this.executeWithoutSession( request, result );
		return result;		
	}
}
