/*
 * Stands in for the Android system under Robolectric so that tests can run the app's started
 * services and background work for real. Started intents pass from the application's recorded
 * queue through deliver() into services that service() creates once and keeps in running, keyed by
 * class name. AsyncTasks go to a thread pool, and their futures are kept in tasks. settle()
 * repeats rounds of delivering, draining IntentService loopers, waiting on futures and dying
 * workers, and idling the main looper, until one round finds nothing to do. A Host must be built
 * before the app touches LocalBroadcastManager or the cache maps, because the constructor resets
 * them.
 */
package com.telsaria.docjefffallyipupa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric, where startService only records the
 * intent: it creates the services that the app starts and hands them their intents, runs their
 * worker threads and the app's AsyncTasks, delivers what they post to the main thread, and
 * destroys an IntentService once it has stopped itself. Shared by the tests and Launch.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order makes settle() visit services in the order they were first created.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * Futures of AsyncTasks submitted since the last settle round; settle() waits on them and then
     * clears the list.
     */
    private final List<Future<?>> tasks = new ArrayList<>();
    /** Worker threads of destroyed IntentServices, which end with the intent in hand. */
    private final List<Thread> stopping = new ArrayList<>();
    /**
     * Counts up across every service for the life of this Host, so the first intent delivered gets
     * 1, the next gets 2, and so on.
     */
    private int startId;

    Host() {
        // AsyncTasks run on real threads instead of the paused main looper, so blocking work such
        // as reading a pipe cannot stall the test thread; their results still reach the main
        // looper, which settle() and waitFor() idle.
        ShadowPausedAsyncTask.overrideExecutor(command -> tasks.add(background.submit(command)));
        // Each test is a new process: no receivers or cache maps are left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** The running instance of a service, created as binding to it would. */
    <T extends Service> T service(Class<T> type) {
        // Keyed by class name, so each service type is created and gets onCreate only once until
        // stop() or settle() destroys it.
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            running.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /** What a client bound to the service gets from its binder. */
    Object bind(Class<? extends Service> type) {
        // Assumes the service's onBind returns a ServiceBinder; any other binder fails with
        // ClassCastException.
        return ((ServiceBinder<?>) service(type).onBind(new Intent(app, type))).getService();
    }

    /** Hands every intent that the app has started so far to its service, without waiting. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(type);
                ShadowService shadow = shadowOf(service);
                // Clearing the flag makes isStoppedBySelf() report only a stop made during this
                // onStartCommand, not one left over from an earlier intent.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                // Taken before the call so that a stopSelf(int) made during it shows up as a
                // changed id and is told apart from a plain stopSelf().
                int stopId = shadow.getStopSelfId();
                service.onStartCommand(intent, 0, ++startId);
                // stopSelf() with no id: the system destroys the service now, and an
                // IntentService drops the intents still queued.
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopId) {
                    stop(type);
                }
            } catch (ClassNotFoundException e) {
                // A started component that names no loadable class fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** Destroys the service, as the system does when it is stopped. */
    void stop(Class<? extends Service> type) {
        // Throws NullPointerException if the service isn't running; destroy() runs onDestroy,
        // which makes an IntentService quit its worker looper.
        Service service = running.remove(type.getName()).destroy().get();
        if (service instanceof IntentService) {
            // The worker thread may still be in onHandleIntent, so settle() joins it before
            // calling the app quiet.
            stopping.add(workerLooper(service).getThread());
        }
    }

    /**
     * Reads the private looper field that IntentService keeps for its worker thread.
     */
    static Looper workerLooper(Service intentService) {
        return ReflectionHelpers.getField(intentService, "mServiceLooper");
    }

    /** Lets everything that was started run to its end. */
    void settle() {
        // At most 100 rounds, so work that keeps restarting itself fails the test instead of
        // hanging it.
        for (int round = 0; round < 100; round++) {
            deliver();
            for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                if (controller.get() instanceof IntentService) {
                    // Idling the worker looper runs the intents queued for onHandleIntent.
                    shadowOf(workerLooper(controller.get())).idle();
                    if (shadowOf(controller.get()).isStoppedBySelf()) {
                        controller.destroy();
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // on running.
                        it.remove();
                    }
                }
            }
            // Taken before waiting: a round that found tasks or dying workers is never the last,
            // because what they post or start must be handled in a further round.
            boolean quiet = tasks.isEmpty() && stopping.isEmpty();
            try {
                for (Future<?> task : tasks) {
                    // Each future gets 20 seconds; a timeout or an exception thrown by the task
                    // fails the test.
                    task.get(20, TimeUnit.SECONDS);
                }
                for (Thread worker : stopping) {
                    worker.join(20000);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            tasks.clear();
            stopping.clear();
            // Checked before the idle below, so messages posted by the tasks just finished also
            // force another round.
            quiet &= shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null;
            shadowOf(Looper.getMainLooper()).idle();
            if (quiet) {
                return;
            }
        }
        throw new AssertionError("the app kept working");
    }

    /** Runs the main thread until the condition holds, while the workers go on. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 2000 passes of 5 ms give the condition about ten seconds.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            // Idling the main looper on each pass lets results posted by the workers land, since
            // the condition often depends on them.
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited in vain");
        }
    }

    /** The local broadcasts of these actions that the app sends from now on, in order. */
    List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Every category an intent carries must be in the filter, so adding the default one lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receipts go into the list that was returned, so the caller's list grows as
                // broadcasts arrive.
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * A private file of the app that is a named pipe: whoever reads it waits until the test opens
     * it for writing, as on a slow disk.
     */
    File slowFile(String name) throws Exception {
        File file = app.getFileStreamPath(name);
        // The app's files directory may not exist yet, and mkfifo needs it.
        file.getParentFile().mkdirs();
        // Runs the host system's mkfifo command; a nonzero exit status fails the test.
        if (new ProcessBuilder("mkfifo", file.getPath()).start().waitFor() != 0) {
            throw new AssertionError("mkfifo failed");
        }
        return file;
    }
}
