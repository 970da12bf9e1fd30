/*
 * Keeps a user's monthly SMS quota as string capabilities and presents it in three ways: a
 * "remaining/maximum" summary, a popup with the current month's free and paid counts, and a button
 * that opens the free-SMS web page. onUpdateSentSms spends free messages first and moves any
 * overflow to the paid count. The typed getters parse the stored strings and fall back to 0.
 * getUserType derives a level from the monthly free maximum alone.
 */
package de.alritor.mobile.android.sms.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.alritor.mobile.android.sms.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GmxCapabilitiesInfo extends AbstractCapabilitesInfo implements
		AbstractCapabilitesInfo.ICapabilitiesViewHandler {
	/**
	 * Level codes and the monthly free maxima that select them in getUserType.
	 */
	public static final int USER_LEVEL_FREE = 0;
	public static final int USER_LEVEL_PRO = 2;
	public static final int USER_LEVEL_PRO_VALUE = 50;
	public static final int USER_LEVEL_FREE_VALUE_UPTO = 50;
	public static final int USER_LEVEL_TOP = 4;
	public static final int USER_LEVEL_TOP_VALUE = 100;
	static final String FREE_SMS_URL = "http://service.gmx.net/de/cgi/g.fcgi/login/wicket?area=SMSMOBILE";

	/**
	 * Capability keys. Their values are stored as strings through setCapability and read back
	 * through get.
	 */
	public static final String MAX_WEBCENT = "MAX_WEBCENT";
	public static final String MAX_MONTH_FREE_SMS = "MAX_MONTH_FREE_SMS";
	public static final String LIMIT_MONTH_AUTO_SMS = "LIMIT_MONTH_AUTO_SMS";
	public static final String MONTH_AUTO_SMS = "MONTH_AUTO_SMS";
	public static final String MONTH_FREE_SMS = "MONTH_FREE_SMS";
	public static final String MONTH_PAY_SMS = "MONTH_PAY_SMS";
	public static final String AVAILABLE_FREE_SMS = "AVAILABLE_FREE_SMS";

	public static final String USER_TYPE = "USER_TYPE";

	private static final long serialVersionUID = 1L;

	public GmxCapabilitiesInfo() {
	}

	@Override
	public int getPopupLayoutResourceId() {
		return R.layout.capabilities_popup_content;
	}

	@Override
	public void onPrepareActionView(Context context, View actionView) {
		final TextView label = (TextView) actionView
				.findViewById(R.id.actionview_capabilities_label);
		label.setText(R.string.capabilities_popup_freeSMS);
	}

	@Override
	public void onUpdatePopupView(final Context context, View popup) {
		// Sent free messages are the monthly maximum minus the remaining count, clamped at 0. For
		// example, maximum 50 and 12 available gives 38; a stale count of 60 available gives 0,
		// not -10.
		int sentFreeSMS = Math
				.max(getMaxMonthFreeSms() - getAvailableFreeSms(), 0);
		// The month title uses the device's default locale and the current time, not the period
		// the quota data came from.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy",
				Locale.getDefault());
		String title = sdf.format(Calendar.getInstance().getTime());

		TextView textMonthFree = (TextView) popup.findViewById(R.id.info_monthFree);
		TextView textMonthPaid = (TextView) popup.findViewById(R.id.info_monthPaid);
		textMonthFree.setText(context.getString(
				R.string.capabilities_popup_title_free, title));
		textMonthPaid.setText(context.getString(
				R.string.capabilities_popup_title_pay, title));

		TextView freeMsgsSent = (TextView) popup
				.findViewById(R.id.info_freeMsgsSent);
		TextView paidMsgsSent = (TextView) popup
				.findViewById(R.id.info_paidMsgsSent);
		freeMsgsSent.setText(context.getString(
				R.string.capabilities_popup_value_free, sentFreeSMS,
				getMaxMonthFreeSms()));
		paidMsgsSent.setText(context.getString(
				R.string.capabilities_popup_value_pay, getMonthPaySms()));

		Button getFreeSMS = (Button) popup.findViewById(R.id.infoGetFreeSMS);
		// The button is optional in the layout. FREE users see one label, PRO users another, and
		// any other level hides it. The click listener is attached in every case.
		if(getFreeSMS != null){
			if (getUserType() == USER_LEVEL_FREE) {
				getFreeSMS.setText(R.string.infoGetFreeSMS);
			} else if (getUserType() == USER_LEVEL_PRO) {
				getFreeSMS.setText(R.string.info_100_free_sms);
			} else {
				getFreeSMS.setVisibility(View.GONE);
			}
			getFreeSMS.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// show free sms web page
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(FREE_SMS_URL)));
				}
			});
		}
	}

	@Override
	public CharSequence onUpdateCapabilitiesInfo() {
		// Remaining over maximum, for example "12/50".
		return getAvailableFreeSms() + "/" + getMaxMonthFreeSms();
	}

	@Override
	protected boolean onUpdateSentSms(int numberOfMessages) {
		int freeSms = getAvailableFreeSms();
		int paySms = getMonthPaySms();
		// Free messages are used first. For example, 3 free, 0 paid and 5 sent makes freeSms -2,
		// so paid becomes 0 - (-2) = 2 and free drops to 0. With no free messages left, all sent
		// ones go to paid. The method reports true in every branch.
		if (freeSms > 0) {
			freeSms = freeSms - numberOfMessages;
			if (freeSms < 0) {
				paySms = paySms - freeSms;
				freeSms = 0;
				setCapability(AVAILABLE_FREE_SMS, Integer.toString(freeSms));
				setCapability(MONTH_PAY_SMS, Integer.toString(paySms));
			} else {
				setCapability(AVAILABLE_FREE_SMS, Integer.toString(freeSms));
			}
		} else {
			paySms = paySms + numberOfMessages;
			setCapability(MONTH_PAY_SMS, Integer.toString(paySms));
		}
		return true;
	}

	/**
	 * A stored value that is null or not an integer makes parseInt throw NumberFormatException, so
	 * 0 is returned. The next four getters behave the same way.
	 */
	public int getMaxWebcent() {
		int retVal = 0;
		try {
			retVal = Integer.parseInt(get(MAX_WEBCENT));
		} catch (NumberFormatException e) {
		}
		return retVal;
	}

	public int getMaxMonthFreeSms() {
		int retVal = 0;
		try {
			retVal = Integer.parseInt(get(MAX_MONTH_FREE_SMS));
		} catch (NumberFormatException e) {
		}
		return retVal;
	}

	public int getMonthFreeSms() {
		int retVal = 0;
		try {
			retVal = Integer.parseInt(get(MONTH_FREE_SMS));
		} catch (NumberFormatException e) {
		}
		return retVal;
	}

	public int getMonthPaySms() {
		int retVal = 0;
		try {
			retVal = Integer.parseInt(get(MONTH_PAY_SMS));
		} catch (NumberFormatException e) {
		}
		return retVal;
	}

	public int getAvailableFreeSms() {
		int retVal = 0;
		try {
			retVal = Integer.parseInt(get(AVAILABLE_FREE_SMS));
		} catch (NumberFormatException e) {
		}
		return retVal;
	}

	/**
	 * The maximum must equal 100 exactly for TOP or 50 for PRO. Any other value, including 0 from
	 * a missing or unparsable maximum, gives FREE.
	 */
	public int getUserType() {
		int retVal = 0;
		int maxMonthFreeSMS = getMaxMonthFreeSms();
		if (maxMonthFreeSMS == USER_LEVEL_TOP_VALUE) {
			retVal = USER_LEVEL_TOP;
		} else if (maxMonthFreeSMS == USER_LEVEL_PRO_VALUE) {
			retVal = USER_LEVEL_PRO;
		}
		return retVal;
	}
}
