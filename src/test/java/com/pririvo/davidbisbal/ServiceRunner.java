/*
 * Drives services under Robolectric for tests. start posts an intent through the application, and
 * handOn drains Robolectric's queue of started-service intents into controllers kept by class
 * name. runUntil alternates handOn with idling the main looper until a condition holds or the time
 * limit passes. last and count search the broadcasts gathered by the receiver that the constructor
 * registers.
 */
package com.pririvo.davidbisbal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: each service that the app starts is run,
 * a running one getting the new start command, main-thread work is delivered, and every
 * com.example.player.AudioCache.broadcast.* is recorded. The process-wide cache registry and
 * broadcast manager start empty.
 */
final class ServiceRunner {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> started = new ArrayList<>();
    final List<Intent> received = new ArrayList<>();
    /**
     * Wall-clock limit for each runUntil call; a test may lower or raise it before calling.
     */
    long timeoutMillis = 10000;
    /**
     * One controller per service class name, so a second start of the same class reaches the
     * existing instance rather than creating another.
     */
    private final Map<String,ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by all services and raised before each use, so start ids run 1, 2, 3 across every
     * startCommand.
     */
    private int startId;

    ServiceRunner() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Must be cleared before getInstance below, so that the receiver registers on a new
        // manager rather than on one left by an earlier runner.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for(String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction("com.example.player.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts AudioCacheService, as a client would, and returns it once it ran. */
    AudioCacheService start(Intent intent) {
        app.startService(intent);
        handOn();
        return service(AudioCacheService.class);
    }

    /** The running service of that type, or null. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller != null ? type.cast(controller.get()) : null;
    }

    void stop(Class<? extends Service> type) {
        // A class that is not running makes remove return null, so this throws
        // NullPointerException.
        running.remove(type.getName()).destroy();
    }

    /** Runs every service that the app started since the last call, as Android would. */
    @SuppressWarnings("unchecked")
    void handOn() {
        // getNextStartedService removes each intent it returns, so services started while this
        // loop runs are also handled before it ends.
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if(controller == null) {
                // The intent carries only the class name, so the class is loaded through the app's
                // class loader.
                Class<? extends Service> type = (Class<? extends Service>) ReflectionHelpers.loadClass(app.getClassLoader(), name);
                controller = Robolectric.buildService(type, intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Hands on started services and delivers main-thread work until done holds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while(true) {
            handOn();
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after a full pass, so even one already true costs a
            // handOn and an idle.
            if(done.getAsBoolean()) return;
            if(System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short pause lets work on other threads move on between passes.
            Thread.sleep(5);
        }
    }

    /** The last recorded broadcast of that AudioCache action, or null. */
    Intent last(String action) {
        // Scanning from the end returns the newest match first.
        for(int i = received.size() - 1; i >= 0; i--) {
            // The leading dot keeps "LOADED" from matching the DOWNLOADED broadcast, whose name
            // has an N before LOADED.
            if(received.get(i).getAction().endsWith("." + action)) return received.get(i);
        }
        return null;
    }

    int count(String action) {
        int count = 0;
        for(Intent intent : received) {
            if(intent.getAction().endsWith("." + action)) count++;
        }
        return count;
    }

    /** An intent for AudioCacheService with the action com.example.player.AudioCache.action.*. */
    Intent action(String action) {
        // The explicit component gives handOn a class name to look up.
        return new Intent("com.example.player.AudioCache.action." + action, null, app, AudioCacheService.class);
    }
}
