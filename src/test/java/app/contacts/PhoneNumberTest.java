package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import app.mms.GermanConstants;

import com.google.i18n.phonenumbers.NumberParseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A parsed number: its formats, equality by exact number match, and the parcel round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberTest
{
	@Before
	public void setUp()
	{
		GermanConstants.inject();
	}

	@Test
	public void formatsOneNumberThreeWays() throws Exception
	{
		PhoneNumber number = new PhoneNumber("0170 1234567");
		assertEquals("+491701234567", number.getE164Format());
		assertEquals("+491701234567", number.toString());
		assertEquals("+49 170 1234567", number.getInternationalFormat());
		assertEquals("491701234567", number.getDigitsOnly());
		assertEquals("+436641234567", new PhoneNumber("06641234567", -1, "", "AT").getE164Format());
	}

	@Test
	public void equalsMeansTheSameNumberInAnyForm() throws Exception
	{
		PhoneNumber number = new PhoneNumber("0170 1234567");
		assertTrue(number.equals(new PhoneNumber("+49 170 1234567")));
		assertTrue(number.equals("+491701234567"));
		assertFalse(number.equals(new PhoneNumber("0170 1234568")));
		assertFalse(number.equals("+491701234568"));
		assertFalse(number.equals(Long.valueOf(491701234567L)));
	}

	@Test
	public void survivesAParcel() throws Exception
	{
		PhoneNumber number = new PhoneNumber("0170 1234567", 2, "Mobil");
		Parcel parcel = Parcel.obtain();
		number.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		PhoneNumber copy = PhoneNumber.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(2, copy.getType());
		assertEquals("+491701234567", copy.getE164Format());
		assertTrue(copy.equals(number));
	}

	@Test(expected = NumberParseException.class)
	public void rejectsWhatIsNoNumber() throws Exception
	{
		new PhoneNumber("abc");
	}
}
