package de.sydevia.mobile.android.smslib.services.freemessage;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpGet;

/**
 * Fetches a listing of new messages.
 * 
 */
public class ActionFetchNewMessages extends AbstractFreemessageServiceAction {
	// CONSTANTS

	private static final String TAG = "ActionFetchNewMessages";

	// DATA

	private final String ownerPhone;

	private final int offset;

	private final int amount;
	
	/**
	 * Passed to the response in call() before the request runs.
	 */
	private final boolean autoFetchAll;

	// CONSTRUCTION

	/**
	 * Constructor
	 * 
	 * @param owner
	 *            owning service
	 * @param ownerPhone
	 *            phone of message owner
	 * @param offset
	 *            paging offset
	 * @param amount
	 *            paging amount
	 */
	public ActionFetchNewMessages(final AbstractService owner, final String ownerPhone, final int offset,
			final int amount) {
		// Defaults autoFetchAll to true.
		this(owner, ownerPhone, offset, amount, true);
	}
	
	/**
	 * Constructor, decide if all results should be fetched automatically.
	 * 
	 * @param owner
	 *            owning service
	 * @param ownerPhone
	 *            phone of message owner
	 * @param offset
	 *            paging offset
	 * @param amount
	 *            paging amount
	 * @param autoFetchAll
	 * 			  should all results be fetched automatically 
	 */
	public ActionFetchNewMessages(final AbstractService owner, final String ownerPhone, final int offset,
			final int amount, final boolean autoFetchAll) {
		super(owner);
		this.ownerPhone = ownerPhone;
		this.offset = offset;
		this.amount = amount;
		this.autoFetchAll = autoFetchAll;
	}
	

	// METHODS

	@Override
	public FreeMessageServiceAction getActionType() {
		return FreeMessageServiceAction.FETCH_NEW_MESSAGES;
	}

	@Override
	public FreemessageServiceResponse call() throws Exception {
		FreemessageServiceResponse response = new FreemessageServiceResponse(
				this.getActionType());
		Uri.Builder uri = this.getBaseUri(ServiceName.FREEMESSAGE_SERVICE).buildUpon();
		uri.appendEncodedPath(this.ownerPhone);
		uri.appendEncodedPath("MessageFetch");
		// Example: offset 20 and amount 10 append ?!offset=20&!amount=10.
		uri.appendQueryParameter("!offset", Integer.toString(this.offset));
		uri.appendQueryParameter("!amount", Integer.toString(this.amount));
		HttpGet req = new HttpGet(uri.build().toString());
		// setup headers;
		req.setHeader("Accept", "application/json");
		// Paging and the auto-fetch flag are set before executeHttpRequest, so the response
		// already holds them while it is being filled.
		response.rememberPaging(this.offset, this.amount);
		response.setAutoFetchAll(this.autoFetchAll);
		this.executeHttpRequest(req, response);
		return response;
	}
}
