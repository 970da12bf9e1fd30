package app.messaging.notify;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler that keeps the messages arriving while it is paused and hands them to the callback, in
 * order, once it is resumed. It runs on the looper of the thread that creates it.
 */
public class PausableHandler extends Handler
{
	private final Handler.Callback callback;
	private final List<Message> held = new ArrayList<Message>();
	private boolean paused;

	public PausableHandler(Handler.Callback callback)
	{
		this.callback = callback;
	}

	public void pause()
	{
		paused = true;
	}

	public void resume()
	{
		paused = false;
		while (!paused && !held.isEmpty())
		{
			Message message = held.remove(0);
			callback.handleMessage(message);
			message.recycle();
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (paused)
		{
			// msg is recycled after this call, so a copy is kept
			held.add(Message.obtain(msg));
		}
		else
		{
			callback.handleMessage(msg);
		}
	}
}
