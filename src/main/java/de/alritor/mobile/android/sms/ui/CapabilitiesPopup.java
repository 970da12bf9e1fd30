package de.alritor.mobile.android.sms.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.data.model.QueryMap;
import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.tools.GmxCapabilitiesInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Per-user SMS quota from the capabilities query, shown in the capabilities popup (the new twin of
 * tools.GmxCapabilitiesInfo, whose keys it reads). Every value parses on demand and falls back to 0.
 */
public class CapabilitiesPopup extends QueryMap implements QueryMap.ItemView {

	/**
	 * Same value as GmxCapabilitiesInfo.FREE_SMS_URL, which is package-private there.
	 */
	private static final String FREE_SMS_URL = "http://service.gmx.net/de/cgi/g.fcgi/login/wicket?area=SMSMOBILE";

	public int getFreeSmsAvailable() {
		return getInt(GmxCapabilitiesInfo.AVAILABLE_FREE_SMS);
	}

	@Override
	public CharSequence getLabel() {
		// Shown as available over maximum, for example "12/50".
		return getFreeSmsAvailable() + "/" + getInt(GmxCapabilitiesInfo.MAX_MONTH_FREE_SMS);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.capabilities_popup_content;
	}

	@Override
	public void bind(final Context context, View popup) {
		int maxMonthFreeSms = getInt(GmxCapabilitiesInfo.MAX_MONTH_FREE_SMS);
		// Sent free SMS is derived from the quota. Available above max is clamped to 0.
		int sentFreeSMS = Math.max(maxMonthFreeSms - getFreeSmsAvailable(), 0);
		String title = new SimpleDateFormat("MMMM yyyy", Locale.getDefault())
				.format(Calendar.getInstance().getTime());

		TextView textMonthFree = (TextView) popup.findViewById(R.id.info_monthFree);
		TextView textMonthPaid = (TextView) popup.findViewById(R.id.info_monthPaid);
		textMonthFree.setText(context.getString(R.string.capabilities_popup_title_free, title));
		textMonthPaid.setText(context.getString(R.string.capabilities_popup_title_pay, title));

		TextView freeMsgsSent = (TextView) popup.findViewById(R.id.info_freeMsgsSent);
		TextView paidMsgsSent = (TextView) popup.findViewById(R.id.info_paidMsgsSent);
		freeMsgsSent.setText(context.getString(R.string.capabilities_popup_value_free, sentFreeSMS,
				maxMonthFreeSms));
		paidMsgsSent.setText(context.getString(R.string.capabilities_popup_value_pay,
				getInt(GmxCapabilitiesInfo.MONTH_PAY_SMS)));

		Button getFreeSMS = (Button) popup.findViewById(R.id.infoGetFreeSMS);
		// The button is optional in the layout. Free and pro users get their own label; any other
		// level hides it, though the listener is still attached.
		if (getFreeSMS != null) {
			if (maxMonthFreeSms == GmxCapabilitiesInfo.USER_LEVEL_TOP_VALUE) {
				getFreeSMS.setVisibility(View.GONE);
			} else if (maxMonthFreeSms == GmxCapabilitiesInfo.USER_LEVEL_PRO_VALUE) {
				getFreeSMS.setText(R.string.info_100_free_sms);
			} else {
				getFreeSMS.setText(R.string.infoGetFreeSMS);
			}
			getFreeSMS.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// show free sms web page
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FREE_SMS_URL)));
				}
			});
		}
	}

	@Override
	public void unbind(Context context, View actionView) {
		TextView label = (TextView) actionView.findViewById(R.id.actionview_capabilities_label);
		label.setText(R.string.capabilities_popup_freeSMS);
	}

	/**
	 * Books sent messages against the free quota first, then as paid ones.
	 */
	@Override
	protected boolean shouldNotify(int numberOfMessages) {
		int freeSms = getFreeSmsAvailable();
		int paySms = getInt(GmxCapabilitiesInfo.MONTH_PAY_SMS);
		if (freeSms > 0) {
			freeSms = freeSms - numberOfMessages;
			if (freeSms < 0) {
				paySms = paySms - freeSms;
				freeSms = 0;
				putAndNotify(GmxCapabilitiesInfo.AVAILABLE_FREE_SMS, Integer.toString(freeSms));
				putAndNotify(GmxCapabilitiesInfo.MONTH_PAY_SMS, Integer.toString(paySms));
			} else {
				putAndNotify(GmxCapabilitiesInfo.AVAILABLE_FREE_SMS, Integer.toString(freeSms));
			}
		} else {
			paySms = paySms + numberOfMessages;
			putAndNotify(GmxCapabilitiesInfo.MONTH_PAY_SMS, Integer.toString(paySms));
		}
		return true;
	}

	private int getInt(String key) {
		try {
			// A missing or non-numeric value, including null, gives 0.
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
