/*
 * Aims the number verification service at a fixed host, with a namespace suffix built from the
 * provider name: "/number-verification-service/gmx/1.1".
 */
package de.alritor.mobile.android.sms.services;

import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService;

public class GmxNumberVerificationService extends NumberVerificationService {
	@Override
	public String getBaseNsSuffix() {
		return "/number-verification-service/" + getProvider() + "/1.1";
	}

	@Override
	public String getProvider() {
		return "gmx";
	}

	@Override
	public String getBaseHost() {
		return "number-verification-service.alritor.de";
	}
}
