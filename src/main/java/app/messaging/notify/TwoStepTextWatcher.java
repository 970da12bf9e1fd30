/*
 * TextWatcher base that leaves only afterTextChanged to subclasses, which call notifyNext or
 * notifyPrevious to move a StepListener forward or back.
 */
package app.messaging.notify;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class TwoStepTextWatcher implements TextWatcher
{
	private final StepListener listener;

	public TwoStepTextWatcher(StepListener listener)
	{
		this.listener = listener;
	}

	protected void notifyPrevious()
	{
		listener.onPrevious();
	}

	/**
	 * Lets callers run the subclass's afterTextChanged logic directly, without an actual text
	 * edit.
	 */
	public void handleTextChanged(Editable s)
	{
		afterTextChanged(s);
	}

	public abstract void afterTextChanged(Editable s);

	protected void notifyNext()
	{
		listener.onNext();
	}

	/**
	 * Both callbacks are no-ops, so subclasses react only after the text has changed.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	public interface StepListener
	{
		void onNext();

		void onPrevious();
	}
}
