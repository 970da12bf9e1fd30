/*
 * Adapts StatisticsServiceApi to this app: its one override returns a new Intent carrying the
 * app's own statistics action string on each call.
 */
package de.alritor.mobile.android.sms;

import android.content.Context;
import android.content.Intent;

import de.sydevia.mobile.android.smslib.statistics.StatisticsServiceApi;

public class GmxStatisticsServiceApi extends StatisticsServiceApi {

	private static final String STATISTICS_SERVICE_ACTION = "de.alritor.intent.action.STATISTICS";

	public GmxStatisticsServiceApi(final Context aContext) {
		super(aContext);
	}

	@Override
	protected Intent getServiceActionIntent() {
		return new Intent(STATISTICS_SERVICE_ACTION);
	}

}
