package app.messaging.notify;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.contacts.PhoneNumber;
import app.mms.MmsApplicationConstants;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses and formats phone numbers with libphonenumber. A number without a country code belongs
 * to the default region, MmsApplicationConstants.getCountryCode().
 */
public final class NumberUtil
{
	private NumberUtil()
	{
	}

	public static PhoneNumber parseDefault(String number) throws NumberParseException
	{
		return new PhoneNumber(number);
	}

	public static String formatNumber(Phonenumber.PhoneNumber number, PhoneNumberUtil.PhoneNumberFormat format)
	{
		return PhoneNumberUtil.getInstance().format(number, format);
	}

	/**
	 * E.164 form: "0170 1234567" gives "+491701234567". Digits that start with 1 to 9 are read as
	 * an international number without its '+' when that is a valid number, so "491701234567"
	 * gives the same. A number that does not parse is returned unchanged.
	 */
	public static String toE164(String number)
	{
		try
		{
			Phonenumber.PhoneNumber parsed = parse(number);
			String trimmed = number.trim();
			if (trimmed.charAt(0) >= '1' && trimmed.charAt(0) <= '9')
			{
				try
				{
					Phonenumber.PhoneNumber international = parse("+" + trimmed);
					if (PhoneNumberUtil.getInstance().isValidNumber(international))
					{
						parsed = international;
					}
				} catch (NumberParseException e)
				{
					// keep the national reading
				}
			}
			return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e)
		{
			return number;
		}
	}

	public static String[] toE164All(String[] numbers)
	{
		String[] out = new String[numbers.length];
		for (int i = 0; i < numbers.length; i++)
		{
			out[i] = toE164(numbers[i]);
		}
		return out;
	}

	/**
	 * E.164 form for storing on the device.
	 *
	 * @throws NumberFormatException if the number does not parse
	 */
	public static String formatLocal(String number)
	{
		return PhoneNumberUtil.getInstance().format(parseOrThrow(number), PhoneNumberUtil.PhoneNumberFormat.E164);
	}

	/**
	 * Numbers that do not parse are left out, so the result can be shorter than the input.
	 */
	public static String[] formatAllLocal(String[] numbers)
	{
		List<String> out = new ArrayList<String>(numbers.length);
		for (String number : numbers)
		{
			try
			{
				out.add(formatLocal(number));
			} catch (NumberFormatException e)
			{
				AppLogger.logVerbose("NumberUtil", "skipping " + number);
			}
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * The form the web service takes: digits of the national form for a number of the default
	 * region ("+49 170 1234567" gives "01701234567"), E.164 for any other.
	 *
	 * @throws NumberFormatException if the number does not parse
	 */
	public static String formatNational(String number)
	{
		Phonenumber.PhoneNumber parsed = parseOrThrow(number);
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		if (parsed.getCountryCode() != util.getCountryCodeForRegion(defaultRegion()))
		{
			return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
		}
		return PhoneNumberUtil.normalizeDigitsOnly(util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
	}

	/**
	 * Numbers that do not parse are left out, so the result can be shorter than the input.
	 */
	public static String[] formatAllNational(String[] numbers)
	{
		List<String> out = new ArrayList<String>(numbers.length);
		for (String number : numbers)
		{
			try
			{
				out.add(formatNational(number));
			} catch (NumberFormatException e)
			{
				AppLogger.logVerbose("NumberUtil", "skipping " + number);
			}
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Keeps the numbers that parse and are valid numbers, in their order.
	 */
	public static List<String> filterValid(List<String> numbers)
	{
		List<String> valid = new ArrayList<String>(numbers.size());
		for (String number : numbers)
		{
			try
			{
				if (PhoneNumberUtil.getInstance().isValidNumber(parse(number)))
				{
					valid.add(number);
				}
			} catch (NumberParseException e)
			{
				AppLogger.logVerbose("NumberUtil", "invalid " + number);
			}
		}
		return valid;
	}

	/**
	 * Opens the dialer with the number.
	 */
	public static void call(Context context, String number)
	{
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static String defaultRegion()
	{
		return MmsApplicationConstants.getInstance().getCountryCode();
	}

	private static Phonenumber.PhoneNumber parse(String number) throws NumberParseException
	{
		return PhoneNumberUtil.getInstance().parse(number, defaultRegion());
	}

	private static Phonenumber.PhoneNumber parseOrThrow(String number)
	{
		try
		{
			return parse(number);
		} catch (NumberParseException e)
		{
			throw new NumberFormatException(number + ": " + e.getMessage());
		}
	}
}
