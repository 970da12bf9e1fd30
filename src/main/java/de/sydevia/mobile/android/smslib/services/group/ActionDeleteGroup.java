/*
 * Deletes one group by sending an HTTP DELETE with no body to its path. It returns the
 * DELETE_GROUP response that executeHttpRequest populates.
 */
package de.sydevia.mobile.android.smslib.services.group;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import org.apache.http.client.methods.HttpDelete;

public class ActionDeleteGroup extends AbstractGroupAction
{
	private final static String TAG = "ActionDeleteGroup";
	private final String ownerPhone;
	private final int groupId;

	public ActionDeleteGroup(AbstractService owner, String ownerPhone, int groupId)
	{
		super(owner);
		this.ownerPhone = ownerPhone;
		this.groupId = groupId;
	}

	@Override
	public GroupServiceResponse call() throws Exception
	{
		final GroupServiceResponse response = new GroupServiceResponse(GroupServiceAction.DELETE_GROUP);

		// No Accept header is set, unlike the GET and POST actions; e.g. owner "123" and id 7 give
		// "123/Group/7".
		HttpDelete req = new HttpDelete(ownerPhone + "/Group/" + groupId);

		executeHttpRequest(req, response);

		return response;
	}

}
