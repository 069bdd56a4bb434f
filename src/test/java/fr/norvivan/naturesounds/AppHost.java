package fr.norvivan.naturesounds;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import fr.norvivan.naturesounds.server.MediaServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests what Android does for the app under Robolectric: starts the services the
 * app starts (each created once, like the system does), binds the services the screens bind, runs
 * the looper, and runs the stand-in media server on the port of R.string.media_server.
 */
final class AppHost
{
	/** Length of every sound, as Robolectric's MediaPlayer is told, in milliseconds. */
	static final int TRACK_LENGTH = 90_000;

	private static final ObjectName SERVER = serverName();

	final Application app = RuntimeEnvironment.getApplication();

	private static ObjectName serverName()
	{
		try
		{
			return new ObjectName("fr.norvivan.naturesounds:type=MediaServer");
		}
		catch (MalformedObjectNameException e)
		{
			throw new IllegalStateException(e);
		}
	}
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	AppHost()
	{
		// Statics outlive a test in Robolectric; a new process would start without them.
		clearStatic(LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "cacheMaps");
		startServer();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH, 0));
		bindable(AudioService.class, "fr.norvivan.naturesounds.audio.action.START");
		bindable(AudioService.class, "fr.norvivan.naturesounds.audio.action.PLAY");
		bindable(AudioCacheService.class, null);
		setWifi(true);
	}

	private static void clearStatic(Class<?> owner, String field)
	{
		try
		{
			Field value = owner.getDeclaredField(field);
			value.setAccessible(true);
			value.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Destroys the cache service and makes a new one, as after the app's process ended.
	 */
	void restartCacheService()
	{
		services.remove(AudioCacheService.class.getName()).destroy();
		pump();
		clearStatic(AudioCacheService.class, "cacheMaps");
		bindable(AudioCacheService.class, null);
	}

	/** Stops the stand-in server; registered with the JVM, which outlives Robolectric's sandboxes. */
	public interface ServerControlMBean
	{
		void stop();
	}

	/**
	 * Starts the stand-in server once for the test run. Robolectric loads the test classes anew
	 * for each sandbox and resets the system properties, so the running server is known to the
	 * JVM's MBean server.
	 */
	private static synchronized void startServer()
	{
		MBeanServer beans = ManagementFactory.getPlatformMBeanServer();

		try
		{
			if (beans.isRegistered(SERVER))
				return;

			MediaServer server = bindServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.media_server)).getPort());
			server.start();
			beans.registerMBean(new StandardMBean(server::stop, ServerControlMBean.class), SERVER);
		}
		catch (IOException | JMException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Another test run on this machine may hold the port for a while: wait for it.
	 */
	private static MediaServer bindServer(int port) throws IOException
	{
		long end = System.currentTimeMillis() + 600_000;

		while (true)
		{
			try
			{
				return new MediaServer(port, new File("stubs/server/media"));
			}
			catch (BindException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;

				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException interrupted)
				{
					throw new IllegalStateException(interrupted);
				}
			}
		}
	}

	/**
	 * Stops the stand-in server, as when the network or the server is down; the next AppHost
	 * starts it again.
	 */
	static synchronized void stopServer()
	{
		MBeanServer beans = ManagementFactory.getPlatformMBeanServer();

		try
		{
			beans.invoke(SERVER, "stop", null, null);
			beans.unregisterMBean(SERVER);
		}
		catch (JMException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Connects the screens' binds of the service class with the action to the service.
	 */
	private void bindable(Class<? extends Service> serviceClass, String action)
	{
		Intent intent = new Intent(action, null, app, serviceClass);
		Service service = controller(intent.getComponent()).get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		return (T) controller(new ComponentName(app, serviceClass)).get();
	}

	private ServiceController<? extends Service> controller(ComponentName component)
	{
		ServiceController<? extends Service> controller = services.get(component.getClassName());

		if (controller == null)
		{
			try
			{
				controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}

			services.put(component.getClassName(), controller);
		}

		return controller;
	}

	/**
	 * Runs what is posted to the UI thread and hands the started services their intents.
	 */
	void pump()
	{
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent;
		Intent previous = null;

		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// Robolectric lists a bind as a start too; the screens bind with these intents, or
			// bind with the play intent they have just started the service with.
			boolean bind = intent == previous
				|| (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()) && intent.getAction() == null)
				|| "fr.norvivan.naturesounds.audio.action.START".equals(intent.getAction());
			previous = intent;

			if (!bind)
				controller(intent.getComponent()).get().onStartCommand(intent, 0, ++startId);

			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Pumps until the condition holds; fails after ten seconds.
	 */
	void await(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10_000;

		while (true)
		{
			pump();

			if (condition.getAsBoolean())
				return;

			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);

			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Runs the looper's delayed work due within the time.
	 */
	void advance(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		pump();
	}

	/**
	 * The local broadcasts of these actions sent from now on, in order.
	 */
	List<Intent> broadcasts(String... actions)
	{
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();

		for (String action : actions)
			filter.addAction(action);

		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return received;
	}

	void setWifi(boolean wifi)
	{
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(manager).setActiveNetworkInfo(network);
	}
}
