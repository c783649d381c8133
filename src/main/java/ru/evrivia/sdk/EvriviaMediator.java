package ru.evrivia.sdk;

import android.app.Activity;

import java.util.HashMap;

import ru.evrivia.sdk.events.ActivityLifecycleDispatcher;

/**
 * Holds the ad adapters of one activity, keyed by ad unit id, and destroys them when the activity
 * finishes.
 */
public class EvriviaMediator {

    final HashMap<String, VideoAdAdapter> adapters = new HashMap<>();

    public EvriviaMediator(Activity activity) {
        ActivityLifecycleDispatcher.getInstance().register(new MediatorLifecycleListener(this, activity));
    }

    public void addAdapter(String adUnitId, VideoAdAdapter adapter) {
        adapters.put(adUnitId, adapter);
    }
}
