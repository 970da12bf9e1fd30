/*
 * Lists the owner's groups with one GET. The caller reads the result through getGroupList() on the
 * returned FETCH_MEMBERSHIPS response.
 */
package de.sydevia.mobile.android.smslib.services.group;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import org.apache.http.client.methods.HttpGet;

public class ActionFetchMemberships extends AbstractGroupAction
{
	private final static String TAG = "ActionFetchMemberships";
	private final String ownerPhone;
	private final boolean showAllMembers;

	public ActionFetchMemberships(AbstractService owner, String ownerPhone, boolean showAllMembers)
	{
		super(owner);
		this.ownerPhone = ownerPhone;
		this.showAllMembers = showAllMembers;
	}

	@Override
	public GroupServiceResponse call() throws Exception
	{
		final GroupServiceResponse response = new GroupServiceResponse(GroupServiceAction.FETCH_MEMBERSHIPS);

		// The flag picks the filter value: true gives "?!filter=members" and false gives
		// "?!filter=none". With owner "123" the URL becomes "123/Group/?!filter=members".
		String filter = "?!filter=" + (showAllMembers ? "members" : "none");
		HttpGet req = new HttpGet(ownerPhone + "/Group/" + filter);
		req.setHeader("Accept", "application/json");

		executeHttpRequest(req, response);

		return response;
	}

}
