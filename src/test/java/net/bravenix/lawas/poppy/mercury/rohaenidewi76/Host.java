/*
 * Service controllers are kept in a map keyed by class, so a second start of the same class reuses
 * the created instance and only delivers another start command with the next id. The method await
 * drives everything in one loop: it starts the services the app queued, idles the main looper,
 * tests the condition, and sleeps briefly, failing after ten seconds. Broadcasts land in a shared
 * list that tests may clear, and the lookups all, find and awaitBroadcast read from it. The method
 * close must run at the end of each test to unregister the recorder and destroy every service this
 * Host created.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the tests and the launcher: starts the services that the app asks
 * for, one instance per class while it runs, waits for the app's threads and records the local
 * broadcasts it listens to.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorder in arrival order; tests clear it before a run so that lookups see
     * only broadcasts from that run.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Incremented before each start command, so the first command gets id 1 and every later one a
     * new id.
     */
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    Host listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent filter only matches when it holds every category the intent carries, so adding
        // DEFAULT lets broadcasts with that category reach the recorder; broadcasts with no
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> type, Intent intent) {
        // The service is built and created only on the first start of its class; later starts skip
        // onCreate and go straight to startCommand.
        ServiceController<T> controller = (ServiceController<T>) services.computeIfAbsent(type,
                t -> Robolectric.buildService(type).create());
        // The intent is set on the controller before the start command, so onStartCommand receives
        // this intent with flags 0.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /** Starts each service that the app has asked for since the last call. */
    void runStartedServices() {
        Intent intent;
        // Each call takes the next intent the app passed to startService off the queue, so every
        // request is started exactly once and the loop ends when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The service class comes from the intent's component name; a name that does not
                // resolve fails the test.
                start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main thread and the started services until the condition holds. */
    void await(BooleanSupplier condition) {
        // Ten-second deadline for the whole wait.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Services are started before the looper is idled, so work and broadcasts they post
            // are handled in the same pass.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is only checked after the condition, so a condition that becomes true
            // on the last pass still succeeds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives the app's background threads time to move before the next
                // pass.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The recorded broadcasts of this action, in the order they came. */
    List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    Intent find(String action) {
        List<Intent> found = all(action);
        // The first matching broadcast, or null when none has come.
        return found.isEmpty() ? null : found.get(0);
    }

    Intent awaitBroadcast(String action) {
        await(() -> find(action) != null);
        // The lookup is repeated because await keeps no result from its condition.
        return find(action);
    }

    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : services.values()) {
            // Destroying each controller runs onDestroy on the one instance per class that this
            // Host created.
            controller.destroy();
        }
    }
}
