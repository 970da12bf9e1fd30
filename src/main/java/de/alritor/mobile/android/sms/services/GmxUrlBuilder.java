/*
 * Supplies the GMX SMS submission endpoint parts: a live host, a versioned path suffix and a
 * pre-live host. Both client type strings come from the shared GmxConstants instance.
 */
package de.alritor.mobile.android.sms.services;

import de.sydevia.mobile.android.smslib.services.sms.ISmsUrlBuilder;
import de.sydevia.mobile.android.smslib.util.URLBuilder;
import de.alritor.mobile.android.sms.tools.GmxConstants;

public class GmxUrlBuilder extends URLBuilder implements ISmsUrlBuilder {
	@Override
	public String getBaseSuffix() {
		return "/sms-submission-service/gmx/sms/2.0/";
	}

	@Override
	public String getBaseHost() {
		return "sms-submission-service.alritor.de";
	}

	/**
	 * Unlike the live host, the pre-live value carries a path segment after the host name.
	 */
	@Override
	public String getBaseHostPreLive() {
		return "umspre02.alritor.de/freemessage";
	}

	@Override
	public String getClientType() {
		return GmxConstants.getInstance().getServiceClientTypeBrand();
	}

	@Override
	public String getNsClientType() {
		return GmxConstants.getInstance().getServiceClientTypeBrandNS();
	}
}
