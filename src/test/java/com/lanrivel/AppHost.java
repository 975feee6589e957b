/*
 * HostContext replaces the context shadow. Each of its service calls asks hostFor whether a host
 * is current and the intent names a component in the app's package; if so, the call is posted to
 * the main looper, where running() builds the service on first use. bindings maps each connection
 * to its component under the host's lock. running holds the live services, and only unbind and
 * shutDown remove entries from either map. The static current field links the shadow to the test's
 * host. Nothing posted runs until launch, runUntil or runFor idles the main looper.
 */
package com.lanrivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part for Robolectric tests of the screens: the app's own services that a screen (or
 * a service) binds or starts are created and run for real, as the system would run them.
 *
 * <p>Use: annotate the test class with {@code @Config(shadows = AppHost.HostContext.class)},
 * make a {@code new AppHost()} in the test, launch the screen with {@link #launch}, and let time
 * pass with {@link #runUntil} or {@link #runFor}; at the end destroy the screen and call
 * {@link #shutDown}, so that no receiver or service outlives the test (LocalBroadcastManager is
 * one instance for the whole test run).
 *
 * <ul>
 * <li>bindService: the service is created if needed, its onBind binder (one per distinct intent)
 * is handed to the ServiceConnection on the main looper.</li>
 * <li>startService / startForegroundService: the service is created if needed and gets the intent
 * through onStartCommand on the main looper (an IntentService then works on its own thread).</li>
 * <li>unbindService: a service left with no binding is unbound, and destroyed unless it was
 * started.</li>
 * </ul>
 * Intents for components outside the app keep Robolectric's default handling.
 */
public final class AppHost
{
    /**
     * Set by the constructor and cleared by shutDown. HostContext reads it because a shadow has no
     * reference to the test's host.
     */
    private static AppHost current;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<ComponentName, Running> running = new HashMap<>();
    /**
     * Each connection binds to one component. Binding the same connection again replaces its
     * entry.
     */
    private final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();

    private static final class Running
    {
        final ServiceController<? extends Service> controller;
        /**
         * Keyed by FilterComparison, which compares action, data, type, component and categories
         * but not extras. Two binds that differ only in extras therefore share one onBind result.
         */
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        /**
         * Set by start and never cleared, so after the last unbind a started service stays in
         * running until shutDown.
         */
        boolean started;
        /**
         * Incremented for each start, so the first onStartCommand gets startId 1, the next 2, and
         * so on.
         */
        int lastStartId;

        Running(ServiceController<? extends Service> controller)
        {
            this.controller = controller;
        }
    }

    /** Becomes the host of the services of the running test; a previous host is shut down. */
    public AppHost()
    {
        if (current != null) {
            // Only one host is current at a time, so making a new one destroys the services of the
            // one before.
            current.shutDown();
        }
        current = this;
    }

    /**
     * Ends the app's process: every running service is destroyed, and later service calls get
     * Robolectric's default handling. Destroy the screens first, so their receivers are gone too.
     */
    public void shutDown()
    {
        if (current == this) {
            current = null;
        }
        for (Running r : new java.util.ArrayList<>(running.values())) {
            r.controller.destroy();
        }
        running.clear();
        // With bindings empty, a bind still queued on the main looper finds no entry and returns
        // without connecting.
        bindings.clear();
        // The cache registry is static: it would outlive the process's end here, as it does not on a device.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Creates, starts and resumes the screen, then runs what that posted. */
    public <A extends Activity> ActivityController<A> launch(Class<A> screen)
    {
        return launch(screen, null);
    }

    /** The same, with the intent that launches the screen (null: a plain one). */
    public <A extends Activity> ActivityController<A> launch(Class<A> screen, Intent intent)
    {
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        // runFor(0) only idles twice, running work that is already due.
        runFor(0);
        return controller;
    }

    /**
     * Lets main-looper work, background threads and local broadcasts run, with the clock following
     * real time, until the condition holds; fails after 15 s.
     */
    public void runUntil(String what, BooleanSupplier done)
    {
        long deadline = System.currentTimeMillis() + 15000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after every idle and before the deadline test, so a
            // condition that holds on the last pass still succeeds.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            pause(10);
        }
    }

    /** Lets everything run for the given real time (0: only what is due now). */
    public void runFor(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Waits of at most 10 ms are capped by the time left. For example, runFor(25) waits
            // about 10, 10 and 5 ms, then idles once more.
            pause(Math.min(10, Math.max(0, end - System.currentTimeMillis())));
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running instance of an app service, or null. */
    public <S extends Service> S service(Class<S> cls)
    {
        for (Map.Entry<ComponentName, Running> entry : running.entrySet()) {
            // Matches by class name and returns the first entry found. A service built with a
            // different component of the same class also counts.
            if (entry.getKey().getClassName().equals(cls.getName())) {
                return cls.cast(entry.getValue().controller.get());
            }
        }
        return null;
    }

    private static void pause(long millis)
    {
        if (millis <= 0) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep restores the flag, and the clock below still moves by the full
            // amount.
            Thread.currentThread().interrupt();
        }
        // The paused main looper's clock moves with the time that passed, so delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static AppHost hostFor(Intent intent)
    {
        ComponentName component = intent.getComponent();
        if (current == null || component == null) {
            return null;
        }
        // Intents without a component, intents for another package, and calls made while no host
        // is current all get null and fall back to Robolectric's handling.
        return component.getPackageName().equals(
                org.robolectric.RuntimeEnvironment.getApplication().getPackageName()) ? current : null;
    }

    /** Main thread: the running service of the intent's component, created on first use. */
    private Running running(Intent intent)
    {
        Running r = running.get(intent.getComponent());
        if (r == null) {
            try {
                // asSubclass throws ClassCastException when the component's class is not a
                // Service.
                Class<? extends Service> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // create() runs onCreate. This first intent stays the controller's intent, and
                // unbind later passes it to onUnbind.
                r = new Running(Robolectric.buildService(cls, intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(intent.getComponent(), r);
        }
        return r;
    }

    private void start(final Intent intent)
    {
        // Posted, as the system does, so onStartCommand runs only when the main looper idles,
        // never inside the startService call.
        main.post(new Runnable() {
            @Override
            public void run()
            {
                Running r = running(intent);
                r.started = true;
                r.controller.withIntent(intent).startCommand(0, ++r.lastStartId);
            }
        });
    }

    private synchronized void bind(final Intent intent, final ServiceConnection connection)
    {
        // The binding is recorded at once, so an unbind before the post runs takes the entry away.
        bindings.put(connection, intent.getComponent());
        main.post(new Runnable() {
            @Override
            public void run()
            {
                synchronized (AppHost.this) {
                    // An unbind, or a rebind of the same connection to another component, that
                    // happened before this runs makes it return without calling
                    // onServiceConnected.
                    if (!intent.getComponent().equals(bindings.get(connection))) {
                        return;
                    }
                }
                Running r = running(intent);
                Intent.FilterComparison key = new Intent.FilterComparison(intent);
                if (!r.binders.containsKey(key)) {
                    // onBind runs once per distinct key. A null binder is stored too, and later
                    // binds with that key get null without calling onBind again.
                    r.binders.put(key, r.controller.get().onBind(intent));
                }
                connection.onServiceConnected(intent.getComponent(), r.binders.get(key));
            }
        });
    }

    private synchronized boolean unbind(ServiceConnection connection)
    {
        final ComponentName component = bindings.remove(connection);
        if (component == null) {
            // Returning false lets HostContext hand the connection to Robolectric's default
            // unbindService.
            return false;
        }
        main.post(new Runnable() {
            @Override
            public void run()
            {
                synchronized (AppHost.this) {
                    // Runs onUnbind only when no connection is left on the component. Another
                    // client still bound keeps the service as it is.
                    if (bindings.containsValue(component)) {
                        return;
                    }
                }
                Running r = running.get(component);
                if (r == null) {
                    return;
                }
                r.controller.get().onUnbind(r.controller.getIntent());
                // With the binders cleared, the next bind calls onBind again.
                r.binders.clear();
                if (!r.started) {
                    r.controller.destroy();
                    running.remove(component);
                }
            }
        });
        return true;
    }

    /** Routes the app's own service calls of every context to the current AppHost. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostContext extends ShadowContextImpl
    {
        /** startForegroundService comes here too: Robolectric's calls startService. */
        @Override
        @Implementation
        protected ComponentName startService(Intent intent)
        {
            // super runs first so Robolectric still records the started intent, and its result is
            // what the caller gets back.
            return started(super.startService(intent), intent);
        }

        private static ComponentName started(ComponentName result, Intent intent)
        {
            AppHost host = hostFor(intent);
            if (host != null) {
                host.start(intent);
            }
            return result;
        }

        @Override
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
        {
            AppHost host = hostFor(intent);
            if (host == null) {
                return super.bindService(intent, connection, flags);
            }
            // For the app's own services super is skipped, so Robolectric neither records nor
            // answers this binding.
            host.bind(intent, connection);
            return true;
        }

        @Override
        @Implementation
        protected void unbindService(ServiceConnection connection)
        {
            // A connection this host never bound falls through to Robolectric's handling.
            if (current == null || !current.unbind(connection)) {
                super.unbindService(connection);
            }
        }
    }
}
