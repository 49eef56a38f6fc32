/*
 * Test helper whose runUntil pumps started services and the main looper in turns until a condition
 * holds. last and broadcasts search everything the application has broadcast so far.
 */
package com.sybevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part under Robolectric, which records startService calls but starts nothing:
 * hands each started intent to the real service class it names and runs the main looper.
 */
final class Host {
    private Host() {
    }

    @SuppressWarnings("unchecked")
    static void runUntil(BooleanSupplier done) throws Exception {
        // Runs at most 1000 rounds of about 10 ms each, roughly ten seconds, then returns without
        // failing, so callers check the outcome themselves.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Intent started;
            // Drained fully each round; a service started while another is handled is picked up on
            // a later pass.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> serviceClass =
                        (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                // Each intent gets a fresh service instance, created and started with id 1.
                Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
            }
            // Work runs on the services' own threads; their replies arrive through the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs until a broadcast with the action has been sent, and returns the last one. */
    static Intent runUntil(String action) throws Exception {
        runUntil(() -> last(action) != null);
        Intent result = last(action);
        // Reached only when the loop ran out of rounds without seeing the action.
        if (result == null) {
            throw new AssertionError("no " + action);
        }
        return result;
    }

    static Intent last(String action) {
        // Scans all broadcasts so the most recent match wins, or returns null when none matches.
        Intent result = null;
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction())) {
                result = intent;
            }
        }
        return result;
    }

    static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }
}
