/*
 * Holds the group service's action strings and intent extra keys as static fields that stay null
 * until initKeys fills them. Action strings come from GroupAction.toString, so they carry the
 * configured action prefix. Extra keys are the configured extra prefix followed by a fixed suffix.
 * The class binds GroupAction into AbstractService as both the action type and the response's type
 * parameter.
 */
package de.sydevia.mobile.android.smslib.services.group;

import android.content.Intent;

import app.sms.ui.AppConstants;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;

public class GroupService extends AbstractService<GroupAction, AbstractServiceResponse<GroupAction>> {
	private static String memberPhonesExtra;
	private static String groupNameExtra;
	private static String groupIdExtra;
	private static String memberPhoneExtra;
	private static String newOwnerPhoneNumberExtra;
	private static String showAllMembersExtra;
	
	public static String createGroupAction;
	public static String updateGroupAction;
	public static String deleteGroupAction;
	public static String addMemberAction;
	public static String deleteMemberAction;
	public static String fetchMembershipsAction;
	public static String fetchGroupAction;


	/**
	 * Must run after AppConstants is set up and before any static key is read, since the fields
	 * are plain snapshots taken here. Calling it again recomputes them from the current prefixes.
	 * An extra prefix "x." makes groupIdExtra "x.GROUP_ID".
	 */
	public static void initKeys() {
		createGroupAction = GroupAction.CREATE_GROUP.toString();
		updateGroupAction = GroupAction.UPDATE_GROUP.toString();
		deleteGroupAction = GroupAction.DELETE_GROUP.toString();
		fetchGroupAction = GroupAction.FETCH_GROUP.toString();
		addMemberAction = GroupAction.ADD_MEMBER.toString();
		deleteMemberAction = GroupAction.DELETE_MEMBER.toString();
		fetchMembershipsAction = GroupAction.FETCH_MEMBERSHIPS.toString();
		AppConstants instance = AppConstants.getInstance();
		String extraPrefix = instance.getExtraPrefix();
		memberPhonesExtra = extraPrefix + "MEMBER_PHONES";
		groupNameExtra = extraPrefix + "GROUP_NAME";
		groupIdExtra = extraPrefix + "GROUP_ID";
		memberPhoneExtra = extraPrefix + "MEMBER_PHONE";
		newOwnerPhoneNumberExtra = extraPrefix + "NEW_OWNER_PHONE_NUMBER";
		showAllMembersExtra = extraPrefix + "SHOW_ALL_MEMBERS";
	}

	@Override
	protected void processIntent(Intent intent) {
		throw new AbstractMethodError();
	}
}
