/*
 * Sets a GmxData as the shared Data instance when the class loads and on each createInstance call.
 * getUrlBuilder returns a new GmxUrlBuilder every time.
 */
package de.alritor.mobile.android.sms.services;

import de.sydevia.mobile.android.smslib.services.sms.ISmsUrlBuilder;
import de.sydevia.mobile.android.smslib.util.Data;

public class GmxData extends Data {
	static {
		GmxData.instance = new GmxData();
	}

	@Override
	public ISmsUrlBuilder getUrlBuilder() {
		return new GmxUrlBuilder();
	}

	public static void createInstance() {
		GmxData.instance = new GmxData();
	}
}
