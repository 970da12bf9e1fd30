/*
 * Enumerates the group operations, each keyed by an intent action string made of the application's
 * base prefix plus a fixed suffix. create() maps such a string back to its constant.
 */
package de.sydevia.mobile.android.smslib.services.group;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

public enum GroupServiceAction implements IServiceAction
{
	CREATE_GROUP("GroupService.CREATE_GROUP"),
	UPDATE_GROUP("GroupService.UPDATE_GROUP"),
	DELETE_GROUP("GroupService.DELETE_GROUP"),
	ADD_MEMBER("GroupService.ADD_MEMBER"),
	DELETE_MEMBER("GroupService.DELETE_MEMEBER"),
	FETCH_MEMBERSHIPS("GroupService.FETCH_MEMBERSHIPS"),
	FETCH_GROUP("GroupService.FETCH_GROUP");

	private String action;

	private GroupServiceAction(String action)
	{
		this.action = action;
	}

	@Override
	public String toString()
	{
		// The prefix is read on every call, so the result follows whatever ApplicationConstants
		// returns at that moment.
		return ApplicationConstants.getInstance().getIntentActionBase() + action;
	}

	@Override
	public IServiceAction fromString(String serviceAction)
	{
		return create(serviceAction);
	}

	/**
	 * Scans all seven constants comparing full prefixed strings, so a bare suffix or an unknown
	 * string yields null.
	 */
	public static GroupServiceAction create(String enumString)
	{
		for(GroupServiceAction action : values())
		{
			if(action.toString().equals(enumString))
			{
				return action;
			}
		}

		return null;
	}

}
