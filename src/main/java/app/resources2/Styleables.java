package app.resources2;

import de.sydevia.mobile.android.smslib.R;

/**
 * Styleable attribute arrays and their indices, for obtainStyledAttributes.
 */
public final class Styleables
{
	public static final int[]	DataTimePicker = R.styleable.DataTimePicker;
	public static final int	DataTimePicker_year = R.styleable.DataTimePicker_year;
	public static final int	DataTimePicker_month = R.styleable.DataTimePicker_month;
	public static final int	DataTimePicker_day = R.styleable.DataTimePicker_day;
	public static final int	DataTimePicker_hour = R.styleable.DataTimePicker_hour;
	public static final int	DataTimePicker_minute = R.styleable.DataTimePicker_minute;
	public static final int[]	MessageStateIcon = R.styleable.MessageStateIcon;
	public static final int	MessageStateIcon_src_delayed = R.styleable.MessageStateIcon_src_delayed;
	public static final int	MessageStateIcon_src_error_transmission = R.styleable.MessageStateIcon_src_error_transmission;
	public static final int	MessageStateIcon_src_read_all = R.styleable.MessageStateIcon_src_read_all;
	public static final int	MessageStateIcon_src_read_notall = R.styleable.MessageStateIcon_src_read_notall;
	public static final int	MessageStateIcon_src_sent = R.styleable.MessageStateIcon_src_sent;
	public static final int	MessageStateIcon_src_transmitting = R.styleable.MessageStateIcon_src_transmitting;
	public static final int[]	MessageThreadIcon = R.styleable.MessageThreadIcon;
	public static final int	MessageThreadIcon_src_single_sms = R.styleable.MessageThreadIcon_src_single_sms;
	public static final int	MessageThreadIcon_src_multi_sms = R.styleable.MessageThreadIcon_src_multi_sms;
	public static final int[]	TwoDrawablesButton = R.styleable.TwoDrawablesButton;
	public static final int	TwoDrawablesButton_src_A = R.styleable.TwoDrawablesButton_src_A;
	public static final int	TwoDrawablesButton_src_B = R.styleable.TwoDrawablesButton_src_B;
	public static final int[]	TwoStateTextView = R.styleable.TwoStateTextView;
	public static final int	TwoStateTextView_textColor_stateA = R.styleable.TwoStateTextView_textColor_stateA;
	public static final int	TwoStateTextView_textColor_stateB = R.styleable.TwoStateTextView_textColor_stateB;
}
