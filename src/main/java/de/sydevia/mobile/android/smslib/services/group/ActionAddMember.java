/*
 * Adds phone numbers to an existing group by POSTing them as form fields to the group's path.
 * call() builds the request, passes it with a fresh ADD_MEMBER response to executeHttpRequest, and
 * returns that response.
 */
package de.sydevia.mobile.android.smslib.services.group;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ActionAddMember extends AbstractGroupAction
{
	private final static String TAG = "ActionAddMember";
	private final String ownerPhone;
	private final int groupId;
	private final String[] memberPhones;

	public ActionAddMember(AbstractService owner, String ownerPhone, int groupId, String[] memberPhones)
	{
		super(owner);
		this.ownerPhone = ownerPhone;
		this.groupId = groupId;
		this.memberPhones = memberPhones;
	}

	@Override
	public GroupServiceResponse call() throws Exception
	{
		final GroupServiceResponse response = new GroupServiceResponse(GroupServiceAction.ADD_MEMBER);

		// The path is ownerPhone, then /Group/, then the id; e.g. owner "123" and id 7 give
		// "123/Group/7".
		HttpPost req = new HttpPost(ownerPhone + "/Group/" + groupId);
		req.setHeader("Accept", "application/json");

		ArrayList<NameValuePair> dataList = new ArrayList<NameValuePair>();
		// Each number becomes its own memberPhonenumber pair, all under the same key; an empty
		// array sends an empty form.
		for(String member : memberPhones)
		{
			dataList.add(new BasicNameValuePair("memberPhonenumber", member));
		}

		// UTF-8 is named both when encoding the entity and in the Content-Type header, so the two
		// agree.
		UrlEncodedFormEntity data = new UrlEncodedFormEntity(dataList, "UTF-8");
		req.setEntity(data);
		req.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

		executeHttpRequest(req, response);

		return response;
	}

}
