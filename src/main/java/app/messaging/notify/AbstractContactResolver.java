package app.messaging.notify;

import android.content.Context;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Random;

/**
 * Resolves the phone numbers of other users into human readable names.
 */
public abstract class AbstractContactResolver
{

	/**
	 * Null until a subclass assigns it.
	 */
	protected static AbstractContactResolver instance;

	@Deprecated
	public static String defaultProvider = "WEB.DE";

	public boolean resolving = false;

	public String[] quotes;

	public String token;

    public String displayName;

    public long timestamp;

    protected AbstractContactResolver(){};

	public static AbstractContactResolver getInstance()
	{
		return instance;
	}

	/**
	 * Resolves the display names of the given phone numbers from the local contacts.
	 *
	 * @param context
	 *            context used for the contact name resolution
	 * @param numbers
	 *            comma-separated phone numbers
	 * @return map of phone numbers to display names
	 * @see #resolveNumbers(Context, String[])
	 * @deprecated Use #resolveNumbers(Context, String[]) instead
	 */
	@Deprecated
	public Hashtable<String, String> resolveNumbers(final Context context, String numbers)
	{
		// A null string yields an empty map. An empty string splits into no numbers.
		return resolveNumbers(context, (numbers != null) ? TextUtils.split(numbers,"," ) : null);
	}

	/**
	 * Resolves the display names of the given phone numbers from the local contacts.
	 *
	 * @param context
	 *            context used for the contact name resolution
	 * @param numbers
	 *            array of phone number strings
	 * @return map of phone numbers to display names
	 */
	public Hashtable<String, String> resolveNumbers(final Context context, String[] numbers)
	{
		final Hashtable<String, String> out = new Hashtable<String, String>();

		if (numbers == null)
		{
			return out;
		}

		// Null entries are skipped. Lookup uses the trimmed number, but the map key is the
		// original entry. Duplicate numbers overwrite each other.
		for (String number : numbers)
		{
			if (number == null)
			{
				continue;
			}

			try
			{
				String displayName = ContactsHelper.resolveDisplayName(context, number.trim());
				out.put(number, displayName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return out;
	}

	public String randomQuote()
	{
		try
		{
			// A null or empty quotes array throws here, and the fixed quote is returned instead.
			Random r = new Random(System.currentTimeMillis());
		    int index = r.nextInt(quotes.length);
			return quotes[index];
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "\"Das Denken ist zwar allen Menschen erlaubt, aber vielen bleibt es erspart.\" - Johann Wolfgang von Goethe";
		}
	}
}
