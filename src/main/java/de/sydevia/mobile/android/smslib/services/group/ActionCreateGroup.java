/*
 * Creates a group by POSTing its name and first members as a form to the owner's group collection
 * path. It then returns the CREATE_GROUP response that executeHttpRequest filled in.
 */
package de.sydevia.mobile.android.smslib.services.group;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ActionCreateGroup extends AbstractGroupAction
{
	private final static String TAG = "ActionCreateGroup";
	private String ownerPhone;
	private String[] memberPhones;
	private String groupName;

	public ActionCreateGroup(AbstractService owner, String ownerPhone, String[] memberPhones, String groupName)
	{
		super(owner);
		this.ownerPhone = ownerPhone;
		this.memberPhones = memberPhones;
		this.groupName = groupName;
	}

	@Override
	public GroupServiceResponse call() throws Exception
	{
		final GroupServiceResponse response = new GroupServiceResponse(GroupServiceAction.CREATE_GROUP);

		// There is no id segment here, unlike the per-group actions; e.g. owner "123" posts to
		// "123/Group".
		HttpPost req = new HttpPost(ownerPhone + "/Group");
		req.setHeader("Accept", "application/json");

		ArrayList<NameValuePair> dataList = new ArrayList<NameValuePair>();
		// The name goes first, followed by one repeated memberPhonenumber pair per member, so two
		// members give three pairs.
		dataList.add(new BasicNameValuePair("name", groupName));

		for(String member : memberPhones)
		{
			dataList.add(new BasicNameValuePair("memberPhonenumber", member));
		}

		// The charset is named both in the entity and in the Content-Type header, so encoding and
		// declared type match.
		UrlEncodedFormEntity data = new UrlEncodedFormEntity(dataList, "UTF-8");
		req.setEntity(data);
		req.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

		executeHttpRequest(req, response);

		return response;
	}

}
