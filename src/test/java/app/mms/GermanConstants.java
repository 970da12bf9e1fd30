package app.mms;

/**
 * The constants the number rules read in tests: the default region, Germany, and nothing else.
 */
public class GermanConstants extends MmsApplicationConstants
{
	public static void inject()
	{
		MmsApplicationConstants.inject(new GermanConstants());
	}

	@Override
	public String getMmsc()
	{
		return null;
	}

	@Override
	public boolean isMmsEnabled()
	{
		return false;
	}

	@Override
	public String getMmsReceivedAction()
	{
		return null;
	}

	@Override
	public String getSmsReceivedAction()
	{
		return null;
	}

	@Override
	public String getUserAgent()
	{
		return null;
	}

	@Override
	public String getUaProfileUrl()
	{
		return null;
	}
}
