package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for Android's service manager and main loop, which Robolectric leaves to the caller:
 * it creates each service that the SDK starts, hands it every intent passed to startService,
 * answers bindService with the service's binder, and runs the main looper.
 */
public class ServiceHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/**
	 * Creates the service now, so that a later bindService reaches its binder.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T prepare(Class<T> type) {
		return (T) controller(new Intent(app, type)).get();
	}

	public <T extends Service> T get(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type.getName());
		return controller == null ? null : type.cast(controller.get());
	}

	/**
	 * What Android does when it kills the process and restarts a sticky service: the old instance
	 * and all that the main looper held are gone, and a new instance starts with a null intent.
	 */
	public <T extends Service> T restart(Class<T> type) {
		// destroy() runs the old instance's onDestroy. When Android kills a process, no onDestroy
		// is called.
		running.remove(type.getName()).destroy();
		shadowOf(Looper.getMainLooper().getQueue()).reset();
		T service = prepare(type);
		service.onStartCommand(null, 0, ++startId);
		return service;
	}

	/**
	 * Hands each started intent to its service, those already running first and without running
	 * the main looper, which creating a service does: a binding made meanwhile must find its
	 * service started.
	 */
	public void deliver() {
		List<Intent> intents = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			intents.add(intent);
		intents.sort(Comparator.comparing(intent -> !running.containsKey(intent.getComponent().getClassName())));
		for (Intent intent : intents)
			controller(intent).get().onStartCommand(intent, 0, ++startId);
	}

	/**
	 * Delivers started services and runs the main looper until the condition holds; false when it
	 * still fails after the timeout.
	 */
	public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			deliver();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			running.put(name, controller);
			// onBind runs here as soon as the service is created, whether or not anyone binds.
			// Android calls it only when a client first binds.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()),
					intent.getComponent(), controller.get().onBind(intent));
		}
		return controller;
	}
}
