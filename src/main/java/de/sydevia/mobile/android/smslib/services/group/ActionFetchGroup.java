/*
 * Reads one group with a GET to its path and returns the FETCH_GROUP response, whose getGroup()
 * parses the JSON body when first called.
 */
package de.sydevia.mobile.android.smslib.services.group;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import org.apache.http.client.methods.HttpGet;

public class ActionFetchGroup extends AbstractGroupAction
{
	private final static String TAG = "ActionFetchGroup";
	private final String ownerPhone;
	private final int groupId;

	public ActionFetchGroup(AbstractService owner, String ownerPhone, int groupId)
	{
		super(owner);
		this.ownerPhone = ownerPhone;
		this.groupId = groupId;
	}

	@Override
	public GroupServiceResponse call() throws Exception
	{
		final GroupServiceResponse response = new GroupServiceResponse(GroupServiceAction.FETCH_GROUP);

		HttpGet req = new HttpGet(ownerPhone + "/Group/" + groupId);
		// JSON is requested because GroupServiceResponse parses the body with JSONObject.
		req.setHeader("Accept", "application/json");

		executeHttpRequest(req, response);

		return response;
	}

}
