/*
 * Checks that GetIntents passes the actions of the broadcasts it was told to watch to a callback,
 * and whether it consumes an ordered broadcast before a lower-priority receiver sees it. Every
 * test shares the setup's registration of PAIRED and a second receiver at priority 1 that records
 * what reaches it. Broadcasts go through a helper that drains the main looper, so receivers have
 * run before any assertion.
 */
package com.rennovio.androidjava;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetIntentsTest {
    private static final String PAIRED = "com.example.PAIRED", LOW_BATTERY = "com.example.LOW_BATTERY";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> forwarded = new ArrayList<>();
    private final List<String> otherReceiver = new ArrayList<>();
    private final GetIntents intents = new GetIntents();

    @Before
    public void setUp() {
        intents.Init(context);
        intents.AddIntent(PAIRED);
        // An ordered broadcast visits receivers in priority order, and the tests expect
        // GetIntents' receiver to come before this one so that it can stop delivery.
        IntentFilter lowerPriority = new IntentFilter(PAIRED);
        lowerPriority.setPriority(1);
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                otherReceiver.add(intent.getAction());
            }
        }, lowerPriority);
    }

    private void broadcast(String action, boolean ordered) {
        if (ordered) context.sendOrderedBroadcast(new Intent(action), null);
        else context.sendBroadcast(new Intent(action));
        // Robolectric queues receiver calls on the main looper; idling runs them now, otherwise
        // the lists would still be empty at the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedBroadcastsReachTheCallbackUntilDestroyed() {
        intents.setCallback(forwarded::add);
        intents.setConsume(0);
        intents.AddIntent(LOW_BATTERY);
        broadcast(LOW_BATTERY, false);
        broadcast(PAIRED, false);
        broadcast("com.example.NOT_ADDED", false);
        intents.onDestroy();
        broadcast(LOW_BATTERY, false);
        // One "#CALLBACK IS FUNCTIONAL" entry is expected ahead of the broadcasts, from the setup
        // calls. NOT_ADDED and the broadcast after onDestroy add nothing.
        assertEquals(Arrays.asList("#CALLBACK IS FUNCTIONAL", LOW_BATTERY, PAIRED), forwarded);
    }

    @Test
    public void consumeDecidesWhetherLowerReceiversGetAnOrderedBroadcast() {
        intents.setCallback(forwarded::add);
        intents.setConsume(1);
        // With consume set to 1, the ordered PAIRED broadcast still reaches the callback but stops
        // before the priority-1 receiver.
        broadcast(PAIRED, true);
        assertEquals(Collections.emptyList(), otherReceiver);

        intents.setConsume(0);
        broadcast(PAIRED, true);
        assertEquals(Arrays.asList(PAIRED), otherReceiver);
        assertEquals(Arrays.asList("#CALLBACK IS FUNCTIONAL", PAIRED, PAIRED), forwarded);
    }

    @Test
    public void withoutACallbackNothingIsForwardedOrConsumed() {
        intents.setCallback(null);
        intents.setConsume(1);
        // Without a callback, consume 1 is expected to have no effect: the priority-1 receiver
        // still gets PAIRED.
        broadcast(PAIRED, true);
        assertEquals(Arrays.asList(PAIRED), otherReceiver);
    }
}
