/*
 * Test helpers for the service tests. listen registers a receiver with the app-wide
 * LocalBroadcastManager and returns a list that fills as broadcasts are delivered. await polls a
 * condition while running the main looper, which is where those deliveries happen. reset should
 * run before each test so receivers from earlier tests do not also collect intents.
 */
package com.solvetra.kaza.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records local broadcasts and waits for work on the services' worker threads.
 */
final class Broadcasts {

    /**
     * Drops the receivers of earlier tests, which the shared LocalBroadcastManager still holds.
     */
    static void reset() {
        // Nulling the singleton makes the next getInstance build a new, empty manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The returned list is live: it stays empty until the main looper is run, so callers pair it
     * with await.
     */
    static List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists that category
        // too; intents with no categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
            .registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
        return received;
    }

    /**
     * Gives up after 1000 rounds of 5 ms, roughly five seconds, then fails through the assertion.
     * Each round idles the main looper so that queued local broadcasts reach their receivers.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
