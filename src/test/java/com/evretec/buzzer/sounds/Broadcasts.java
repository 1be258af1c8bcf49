/*
 * Gathers the local broadcasts whose action is one of those given and drives the Robolectric main
 * looper until a wanted one arrives. The constructor registers at once with the application's
 * LocalBroadcastManager, so a test must build it before the broadcasts are sent. onReceive appends
 * to received, which await scans. runNextStartedService takes the application's next
 * started-service intent, checks its class, and handles it on a newly created service.
 */
package com.evretec.buzzer.sounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Test helper: the broadcasts of the given actions that went through LocalBroadcastManager. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents that carry categories match only if the filter holds each of them, so the
        // default category is added for intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Idles the main looper, waiting on background work, until the action has been received. */
    Intent await(String action) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, so roughly ten seconds of sleeping before
        // the AssertionError; the sleep gives background threads time to post their broadcasts.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action + " among " + received);
    }

    /** Runs the next IntentService that was started, with its intent, as Android would. */
    static void runNextStartedService(Class<? extends IntentService> serviceClass) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(serviceClass, intent).create().get();
        // onHandleIntent is protected on IntentService, so it is found there by reflection and
        // made accessible; it then runs on the test thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }
}
