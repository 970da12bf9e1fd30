/*
 * Holds the result of a group request and parses its JSON body lazily, either as one group or as a
 * list under the groups key. Each parse is cached until its invalidate method clears it.
 */
package de.sydevia.mobile.android.smslib.services.group;

import de.sydevia.mobile.android.smslib.model.Group;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupServiceResponse extends AbstractServiceResponse<GroupServiceAction>
{
	private final static String TAG = "GroupServiceResponse";

	private Group group;
	public Group getGroup()
	{

		// A cached value is returned as is, even a fallback left by an earlier failed parse.
		if(this.group != null)
		{
			return this.group;
		}
		else
		{
			try
			{
				JSONObject json = new JSONObject(responseBody);
				this.group = new Group(json);
			}
			catch(JSONException e)
			{
				Log.e(TAG, e.getMessage());
				this.group = new Group();
			}

			return this.group;
		}
	}

	public void invalidateGroup()
	{
		this.group = null;
	}

	private List<Group> groupList;
	public List<Group> getGroupList()
	{
		if(this.groupList != null)
		{
			return this.groupList;
		}
		else
		{
			try
			{
				JSONObject json = new JSONObject(responseBody);
				// The body must be an object holding a groups array; a bare top-level array fails
				// here.
				JSONArray groupArr = json.getJSONArray(Group.Node.groups.name());

				this.groupList = new ArrayList<Group>(groupArr.length());
				for(int i = 0; i < groupArr.length(); i++)
				{
					JSONObject group = groupArr.getJSONObject(i);
					this.groupList.add(new Group(group));
				}
			}
			catch(JSONException e)
			{
				Log.e(TAG, e.getMessage());
				this.groupList = new ArrayList<Group>(0);
			}

			return this.groupList;
		}
	}

	public void invalidateGroupList()
	{
		this.groupList = null;
	}

	public GroupServiceResponse(GroupServiceAction action)
	{
		super(action);
	}

	public GroupServiceResponse(GroupServiceAction action, HttpResponse response)
	{
		super(action, response);
	}

	@Override
	protected GroupServiceAction getAction(String actionString)
	{
		return GroupServiceAction.create(actionString);
	}
}
