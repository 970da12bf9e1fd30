package app.messaging.notify;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filter;

/**
 * Filters the list with the text as it is typed.
 */
public class FilterWatcher implements TextWatcher
{
	private final Filter filter;

	public FilterWatcher(Filter filter)
	{
		this.filter = filter;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		filter.filter(s);
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}
}
