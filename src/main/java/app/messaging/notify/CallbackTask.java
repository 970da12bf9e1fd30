package app.messaging.notify;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * An AsyncTask that reports start, progress and end to a listener. The listener can be detached
 * while its activity is recreated and attached again to the new one.
 */
public abstract class CallbackTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	public interface Listener<P>
	{
		Context getContext();

		void onExtras(Bundle extras);

		@SuppressWarnings("unchecked")
		void onProgress(P... progress);

		void onStart2();

		void onFinished();
	}

	private Listener<Progress> listener;
	private boolean finished;

	protected CallbackTask(Listener<Progress> listener)
	{
		this.listener = listener;
	}

	public Listener<Progress> getListener()
	{
		return listener;
	}

	/**
	 * A listener attached after the task has ended is told so at once.
	 */
	public void attach(Listener<Progress> listener)
	{
		this.listener = listener;
		if (finished && listener != null)
		{
			listener.onFinished();
		}
	}

	public void detach()
	{
		listener = null;
	}

	/**
	 * Receives the result on the main thread, before the listener hears of the end.
	 */
	protected abstract void onResult(Result result);

	@Override
	protected void onPreExecute()
	{
		if (listener != null)
		{
			listener.onStart2();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onProgressUpdate(Progress... values)
	{
		if (listener != null)
		{
			listener.onProgress(values);
		}
	}

	@Override
	protected void onPostExecute(Result result)
	{
		finished = true;
		onResult(result);
		if (listener != null)
		{
			listener.onFinished();
		}
	}
}
