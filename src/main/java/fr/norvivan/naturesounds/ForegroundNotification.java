/*
 * Moves the given service into the foreground with an ongoing notification. The notification uses
 * the system download icon and is titled with the channel's name string.
 */
package fr.norvivan.naturesounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The notification that the cache services started with startForegroundService show while they
 * work. It uses AudioCacheService's "audio_cache" channel.
 */
final class ForegroundNotification
{
	private ForegroundNotification()
	{
	}

	static void start(Service service)
	{
		// Notification channels exist only from Android O onward. Creating a channel whose id
		// already exists is allowed, so start may run on every service start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
				service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}

		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOngoing(true)
			.build();

		// Every call uses the same notification id, so a later call replaces the notification
		// shown instead of adding another.
		service.startForeground(R.id.audio_download_notification, notification);
	}
}
