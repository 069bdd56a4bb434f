package fr.norvivan.naturesounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What AudioService and AudioCacheService hand to their bound clients: the service itself, held
 * weakly so a leaked binder does not keep the service.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
