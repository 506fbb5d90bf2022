package com.melledex.songs.ikhits;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Does the device's part for tests and the launcher: hands each service intent that the app
 * starts to that service (one live instance per service class, as the system keeps it), waits for
 * IntentService workers and AsyncTasks, and runs the main looper, until nothing is left to do.
 */
final class Device {
    /**
     * One live instance per service class; an entry is dropped when its service stops itself, or
     * on reset.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private Device() {}

    /**
     * Delivers every started service intent, and those that they start, until none is left.
     */
    static void run() {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            // Background tasks may start services or broadcast, so they finish before the queue is
            // checked for empty.
            waitForAsyncTasks();
            final Intent intent = app.getNextStartedService();
            if (intent == null)
                return;
            deliver(intent);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> serviceClass) {
        return (T) services.get(serviceClass);
    }

    /**
     * Destroys every live service, as the system does when the app ends.
     */
    static void reset() {
        for (Service service : services.values())
            service.onDestroy();
        services.clear();
        // Intents started but not delivered would otherwise reach the next test.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deliver(Intent intent) {
        final Class<? extends Service> serviceClass;
        try {
            // The intent must name its component; an implicit intent has none and fails here.
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = services.get(serviceClass);
        if (service == null) {
            // Only a new instance is created; later intents reuse it and keep its state.
            service = Robolectric.buildService(serviceClass, intent).create().get();
            services.put(serviceClass, service);
        }
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // IntentService handles intents on its own worker looper; running it here finishes
            // onHandleIntent before the stop check.
            final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        if (shadowOf(service).isStoppedBySelf()) {
            services.remove(serviceClass);
            service.onDestroy();
        }
    }

    /**
     * Runs the main looper until no AsyncTask is left running or waiting for its result. A marker
     * task on AsyncTask's serial executor runs only after every task executed before it.
     */
    private static void waitForAsyncTasks() {
        while (true) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Posted results may queue further tasks, so the check repeats until the looper stays
            // idle.
            if (shadowOf(Looper.getMainLooper()).isIdle())
                return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
