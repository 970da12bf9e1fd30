/*
 * Lists the group service actions. Each constant holds a fixed "GroupService.*" name, and toString
 * turns that name into a full action string using the application's configured action prefix.
 */
package de.sydevia.mobile.android.smslib.services.group;

import de.sydevia.mobile.android.smslib.services.ServiceFault;

import app.sms.ui.AppConstants;

public enum GroupAction implements ServiceFault {
	CREATE_GROUP("GroupService.CREATE_GROUP"),

	UPDATE_GROUP("GroupService.UPDATE_GROUP"),

	DELETE_GROUP("GroupService.DELETE_GROUP"),

	ADD_MEMBER("GroupService.ADD_MEMBER"),

	DELETE_MEMBER("GroupService.DELETE_MEMEBER"),

	FETCH_MEMBERSHIPS("GroupService.FETCH_MEMBERSHIPS"),

	FETCH_GROUP("GroupService.FETCH_GROUP");

	private String actionName;

	private GroupAction(String actionName) {
		this.actionName = actionName;
	}

	public String toString() {
		// The prefix is read from the AppConstants singleton on every call, so the result follows
		// whatever prefix is configured at that moment; a prefix "p." gives
		// "p.GroupService.CREATE_GROUP".
		return AppConstants.getInstance().getActionPrefix() + actionName;
	}
}
