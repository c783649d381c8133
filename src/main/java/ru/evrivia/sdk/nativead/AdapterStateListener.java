/*
 * Keeps EvriviaNativeVideoAdAdapter's adInProgress flag in step with an inline player. Resuming
 * sets the flag, and pausing or completing clears it. Completion also marks the adapter's ad unit
 * delivered in EvriviaCache.
 */
package ru.evrivia.sdk.nativead;

import ru.evrivia.sdk.cache.EvriviaCache;

class AdapterStateListener implements VideoStateListener {

    final EvriviaNativeVideoAdAdapter adapter;

    AdapterStateListener(EvriviaNativeVideoAdAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onPaused() {
        adapter.adInProgress = false;
    }

    @Override
    public void onCompleted() {
        EvriviaCache.adDelivered(adapter.adUnitId);
        adapter.adInProgress = false;
    }

    @Override
    public void onResumed() {
        adapter.adInProgress = true;
    }
}
