/*
 * Destroys each adapter in the mediator's adapters map once onFinish is called for the tracked
 * activity, then empties the map so no destroyed adapter stays reachable.
 */
package ru.evrivia.sdk;

import android.app.Activity;
import android.support.annotation.NonNull;

import ru.evrivia.sdk.events.WeakActivityCallbacks;

/**
 * Destroys and clears the mediator's adapters when the tracked activity finishes
 */
class MediatorLifecycleListener extends WeakActivityCallbacks {

	final EvriviaMediator mediator;

	MediatorLifecycleListener(EvriviaMediator evriviaMediator, Activity activity) {
		super(activity);
		mediator = evriviaMediator;
	}

	@Override
    public void onFinish(@NonNull Activity activity) {

		for (VideoAdAdapter adapter : mediator.adapters.values()) {
			adapter.destroyAdapter();
		}
		// Clearing only after the loop leaves the map unchanged while its values are being
		// iterated.
		mediator.adapters.clear();
    }
}
