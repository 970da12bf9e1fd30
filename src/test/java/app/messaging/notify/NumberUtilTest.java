package app.messaging.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.mms.GermanConstants;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Phone numbers are read in the default region (Germany here): stored and compared as E.164,
 * sent to the web service in national digits.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberUtilTest
{
	@Before
	public void setUp()
	{
		GermanConstants.inject();
	}

	@Test
	public void toE164ReadsNationalAndInternationalForms()
	{
		assertEquals("+491701234567", NumberUtil.toE164("0170 1234567"));
		assertEquals("+491701234567", NumberUtil.toE164("+49 (170) 123-4567"));
		assertEquals("+491701234567", NumberUtil.toE164("491701234567"));
		assertEquals("+436641234567", NumberUtil.toE164("+43 664 1234567"));
		assertArrayEquals(new String[] { "+491701234567", "abc" }, NumberUtil.toE164All(new String[] { "01701234567", "abc" }));
	}

	@Test
	public void toE164KeepsWhatDoesNotParse()
	{
		assertEquals("abc", NumberUtil.toE164("abc"));
	}

	@Test
	public void formatNationalGivesDigitsAtHomeAndE164Abroad()
	{
		assertEquals("01701234567", NumberUtil.formatNational("+49 170 1234567"));
		assertEquals("01701234567", NumberUtil.formatNational("0170/1234567"));
		assertEquals("+436641234567", NumberUtil.formatNational("+43 664 1234567"));
		assertEquals("+491701234567", NumberUtil.formatLocal("0170 1234567"));
	}

	@Test
	public void singleFormattersThrowAndListFormattersDrop()
	{
		for (String garbage : new String[] { "abc", "" })
		{
			try
			{
				NumberUtil.formatNational(garbage);
				fail("formatNational(" + garbage + ")");
			} catch (NumberFormatException expected)
			{
			}
			try
			{
				NumberUtil.formatLocal(garbage);
				fail("formatLocal(" + garbage + ")");
			} catch (NumberFormatException expected)
			{
			}
		}
		String[] input = { "0170 1234567", "abc", "+43 664 1234567" };
		assertArrayEquals(new String[] { "01701234567", "+436641234567" }, NumberUtil.formatAllNational(input));
		assertArrayEquals(new String[] { "+491701234567", "+436641234567" }, NumberUtil.formatAllLocal(input));
	}

	@Test
	public void filterValidKeepsValidNumbersInOrder()
	{
		assertEquals(Arrays.asList("0170 7654321", "+491701234567"),
				NumberUtil.filterValid(Arrays.asList("0170 7654321", "123", "abc", "+491701234567")));
	}

	@Test
	public void parseDefaultUsesTheDefaultRegion() throws Exception
	{
		assertEquals("+49 170 1234567",
				NumberUtil.formatNumber(NumberUtil.parseDefault("01701234567"), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
	}
}
