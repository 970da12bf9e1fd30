package de.sydevia.mobile.android.smslib.model;

import android.provider.BaseColumns;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact group with its members, convertible to and from JSON.
 */
public class Group implements BaseColumns {
	public static final String KEY_GROUPNAME = "name";
	public static final String KEY_MODIFIED = "modified";

	public int id;
	public String uri;
	public String name;
	public String owner;
	public int lastModified;
	public ArrayList<Member> members = new ArrayList<Group.Member>();
	
	public Group() {
		super();
	}

	/**
	 * Creates a new group object and initializes it from a
	 * {@link JSONObject}
	 * 
	 * @param jsonGroup
	 * @throws JSONException
	 */
	public Group (JSONObject jsonGroup) throws JSONException {
		this();
		// The group is accepted either wrapped in a group key or bare.
		if (jsonGroup.has(Node.group.name()))
			jsonGroup = jsonGroup.getJSONObject(Node.group.name());
		// Missing fields fall back to the defaults of optInt and optString, which are 0 and an
		// empty string.
		this.id = jsonGroup.optInt(Node.groupId.name());
		this.uri = jsonGroup.optString(Node.groupURI.name());
		this.name = jsonGroup.optString(Node.groupName.name());
		this.owner = jsonGroup.optString(Node.owner.name());
		this.lastModified = jsonGroup.optInt(Node.lastModifed.name());
		if (jsonGroup.has(Node.members.name())) {
			JSONArray memberArray = jsonGroup.optJSONArray(Node.members.name());
			// Every entry must be a JSON object, otherwise getJSONObject throws JSONException and
			// the whole group fails.
			for (int i = 0; i < memberArray.length(); i++) {
				JSONObject member = memberArray.getJSONObject(i);
				members.add(new Member(member));
			}
		}
	}
	/**
	 * Generates a {@link JSONObject} from the group data.
	 * 
	 * @return a JSONObject representing this group
	 * @throws JSONException
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonGroup = new JSONObject();
		// Key names come from Node, so lastModifed is written exactly as the constructor reads it.
		jsonGroup.put(Node.groupId.name(), id);
		jsonGroup.put(Node.groupURI.name(), uri);
		jsonGroup.put(Node.groupName.name(), name);
		jsonGroup.put(Node.owner.name(), owner);
		jsonGroup.put(Node.lastModifed.name(), lastModified);
		JSONArray jsonMembers = new JSONArray();
		for (Member m : this.members)
			jsonMembers.put(m.toJson());
		jsonGroup.put(Node.members.name(), jsonMembers);
		return jsonGroup;
	}
	
	/**
	 * Group member, accepted either wrapped in a member key or bare.
	 */
	public static class Member implements BaseColumns {
		public static final String KEY_PHONENUMBER = "number";
		public static final String KEY_GROUP_ID = "group_id";

		public String phonenumber;
		public String name;
		public String uri;
		
		public Member() {
			super();
		}

		/**
		 * Creates a new member and initializes it from a
		 * {@link JSONObject}
		 * 
		 * @throws JSONException 
		 */
		public Member(JSONObject jsonMember) throws JSONException {
			if (jsonMember.has(Node.member.name()))
				jsonMember = jsonMember.getJSONObject(Node.member.name());
			this.name = jsonMember.optString(Node.name.name());
			this.phonenumber = jsonMember.optString(Node.phonenumber.name());
			this.uri = jsonMember.optString(Node.memberURI.name());
		}
		/**
		 * Generates a {@link JSONObject} from the group member data.
		 * 
		 * @return a JSONObject representing this group member
		 * @throws JSONException
		 */
		public JSONObject toJson() throws JSONException {
			JSONObject jsonGroup = new JSONObject();
			jsonGroup.put(Node.name.name(), this.name);
			jsonGroup.put(Node.phonenumber.name(), this.phonenumber);
			jsonGroup.put(Node.memberURI.name(), this.uri);
			return jsonGroup;
		}
		
		public enum Node {
			member, phonenumber, name, memberURI
		}
	}
	
	/**
	 * The constant names are the JSON keys, so renaming one changes the format.
	 */
	public enum Node {
		groups, group, groupId, groupURI, groupName, owner, lastModifed, members
	}
}
