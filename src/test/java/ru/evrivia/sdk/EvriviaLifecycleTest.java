/*
 * Checks that Evrivia's static lifecycle hooks reach a WeakActivityCallbacks only for the activity
 * it wraps, in the order the hooks are called, and that destroying the activity ends an
 * EvriviaMediator's adapters. Both the anonymous callbacks and the Adapter stub write into the
 * shared events list, which the assertions then compare with the expected sequence.
 */
package ru.evrivia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.evrivia.sdk.events.ActivityLifecycleDispatcher;
import ru.evrivia.sdk.events.WeakActivityCallbacks;

/** Evrivia.on* hand an activity's lifecycle to the callbacks registered for it; the mediator ends its adapters. */
@RunWith(RobolectricTestRunner.class)
public class EvriviaLifecycleTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    private Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void lifecycleReachesOnlyTheActivitysCallbacksUntilItFinishes() {
        Activity activity = newActivity();
        Activity other = newActivity();
        ActivityLifecycleDispatcher.getInstance().register(new WeakActivityCallbacks(activity) {
            @Override public void onCreate(Activity a) { events.add("create"); }
            @Override public void onStart(Activity a) { events.add("start"); }
            @Override public void onResume(Activity a) { events.add("resume"); }
            @Override public void onPause(Activity a) { events.add("pause"); }
            @Override public void onStop(Activity a) { events.add("stop"); }
            @Override public void onRestart(Activity a) { events.add("restart"); }
            @Override public void onFinish(Activity a) { events.add("finish"); }
        });

        // Goes to another activity's callbacks, so it adds no event here.
        Evrivia.onResume(other);
        Evrivia.onResume(activity);
        Evrivia.onPause(activity);
        Evrivia.onStop(activity);
        Evrivia.onRestart(activity);
        Evrivia.onStart(activity);
        // Forwarded even though it comes after start: the hooks pass on calls in the order made,
        // with no check of the lifecycle sequence.
        Evrivia.onCreate(activity);
        // Arrives as "finish"; the onResume after it adds nothing, so the callbacks get no events
        // once the activity is destroyed.
        Evrivia.onDestroy(activity);
        Evrivia.onResume(activity);

        assertEquals(List.of("create", "start", "resume", "pause", "stop", "restart", "start", "create", "finish"), events);
    }

    @Test
    public void mediatorDestroysItsAdaptersWhenTheActivityFinishes() {
        Activity activity = newActivity();
        EvriviaMediator mediator = new EvriviaMediator(activity);
        mediator.addAdapter("a", new Adapter("a"));
        mediator.addAdapter("b", new Adapter("b"));

        Evrivia.onStop(activity);
        // Stopping alone leaves the adapters alone.
        assertTrue(events.isEmpty());
        Evrivia.onDestroy(activity);

        // Sorted, because the order in which the mediator destroys its adapters is not fixed here.
        assertEquals(List.of("a", "b"), events.stream().sorted().toList());
        assertTrue(mediator.adapters.isEmpty());
    }

    /**
     * Only destroyAdapter records anything; every other method returns a fixed value.
     */
    private class Adapter implements VideoAdAdapter {
        final String name;

        Adapter(String name) { this.name = name; }

        @Override public void destroyAdapter() { events.add(name); }
        @Override public BigDecimal getCost() { return BigDecimal.ZERO; }
        @Override public DemandSource getDemandSource() { return DemandSource.EVRIVIA_NETWORK; }
        @Override public boolean isAdReady() { return false; }
        @Override public boolean loadAd() { return false; }
        @Override public boolean showAd() { return false; }
    }
}
