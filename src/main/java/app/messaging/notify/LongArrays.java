package app.messaging.notify;

/**
 * Helpers for arrays of boxed values: empty arrays to pass to toArray, unboxing and lookup.
 */
public final class LongArrays
{
	public static final Long[] EMPTY_LONG_OBJECTS = new Long[0];
	public static final Boolean[] EMPTY_BOOLEAN_OBJECTS = new Boolean[0];

	private LongArrays()
	{
	}

	/**
	 * A null array gives null; a null element fails with NullPointerException.
	 */
	public static long[] toLongArray(Long[] values)
	{
		if (values == null)
		{
			return null;
		}
		long[] out = new long[values.length];
		for (int i = 0; i < values.length; i++)
		{
			out[i] = values[i];
		}
		return out;
	}

	/**
	 * A null array gives null; a null element fails with NullPointerException.
	 */
	public static boolean[] toBooleanArray(Boolean[] values)
	{
		if (values == null)
		{
			return null;
		}
		boolean[] out = new boolean[values.length];
		for (int i = 0; i < values.length; i++)
		{
			out[i] = values[i];
		}
		return out;
	}

	/**
	 * Compares with equals; a null value matches a null element.
	 */
	public static boolean contains(Object[] array, Object value)
	{
		for (Object element : array)
		{
			if (value == null ? element == null : value.equals(element))
			{
				return true;
			}
		}
		return false;
	}
}
