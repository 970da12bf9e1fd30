/*
 * Removes one member from a group with an HTTP DELETE on a path that ends with the member's
 * number. It returns the filled DELETE_MEMBER response.
 */
package de.sydevia.mobile.android.smslib.services.group;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import org.apache.http.client.methods.HttpDelete;

public class ActionDeleteMember extends AbstractGroupAction
{
	private final static String TAG = "ActionDeleteMember";
	private final String ownerPhone;
	private final int groupId;
	private final String memberPhone;

	public ActionDeleteMember(AbstractService owner, String ownerPhone, int groupId, String memberPhone)
	{
		super(owner);
		this.ownerPhone = ownerPhone;
		this.groupId = groupId;
		this.memberPhone = memberPhone;
	}

	@Override
	public GroupServiceResponse call() throws Exception
	{
		final GroupServiceResponse response = new GroupServiceResponse(GroupServiceAction.DELETE_MEMBER);

		// The member number is appended as given, with no encoding; e.g. owner "123", group 7 and
		// member "456" give "123/Group/7/456".
		HttpDelete req = new HttpDelete(ownerPhone + "/Group/" + groupId + "/" + memberPhone);

		executeHttpRequest(req, response);

		return response;
	}

}
