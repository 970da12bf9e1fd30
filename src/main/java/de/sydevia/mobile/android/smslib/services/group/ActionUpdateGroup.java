/*
 * Hands a group to a new owner by POSTing the new owner's number as a form to the group's path
 * under the current owner. It then returns the UPDATE_GROUP response that executeHttpRequest fills
 * in.
 */
package de.sydevia.mobile.android.smslib.services.group;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ActionUpdateGroup extends AbstractGroupAction
{
	private final static String TAG = "ActionUpdateGroup";
	private final String ownerPhone;
	private final int groupId;
	private final String newOwnerPhone;

	public ActionUpdateGroup(AbstractService owner, String ownerPhone, int groupId, String newOwnerPhone)
	{
		super(owner);
		this.ownerPhone = ownerPhone;
		this.groupId = groupId;
		this.newOwnerPhone = newOwnerPhone;
	}

	@Override
	public GroupServiceResponse call() throws Exception
	{
		final GroupServiceResponse response = new GroupServiceResponse(GroupServiceAction.UPDATE_GROUP);

		// This uses the same path and method as ActionAddMember; only the form field name sets the
		// two requests apart.
		HttpPost req = new HttpPost(ownerPhone + "/Group/" + groupId);
		req.setHeader("Accept", "application/json");

		ArrayList<NameValuePair> dataList = new ArrayList<NameValuePair>();
		// The form carries a single ownerPhonenumber pair; the name and the member list are not
		// sent.
		dataList.add(new BasicNameValuePair("ownerPhonenumber", newOwnerPhone));

		UrlEncodedFormEntity data = new UrlEncodedFormEntity(dataList, "UTF-8");
		req.setEntity(data);
		// The header repeats the UTF-8 charset used to encode the entity.
		req.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

		executeHttpRequest(req, response);

		return response;
	}

}
