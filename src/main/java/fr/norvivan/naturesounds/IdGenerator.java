package fr.norvivan.naturesounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so no PendingIntent replaces
 * another.
 */
public final class IdGenerator
{
	private static final AtomicInteger next = new AtomicInteger(1);

	private IdGenerator()
	{
	}

	public static int next()
	{
		return next.getAndIncrement();
	}
}
