/*
 * Fixes the generic service-action base to group action keys and group responses, giving every
 * group request class one common parent.
 */
package de.sydevia.mobile.android.smslib.services.group;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;

public abstract class AbstractGroupAction extends AbstractServiceAction<GroupServiceAction, GroupServiceResponse>
{

	public AbstractGroupAction(AbstractService serviceOwner)
	{
		super(serviceOwner);
	}

}
