package fr.norvivan.naturesounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second while started, to make a view blink.
 */
public class BlinkTimer
{
	static final long PERIOD = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, PERIOD);
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	/**
	 * Starting a running timer does not start it twice.
	 */
	public void start()
	{
		if (running)
			return;

		running = true;
		handler.postDelayed(tick, PERIOD);
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
