/*
 * Builds a Demand from the adapter's source, format and placement, marked CLOSE, and hands it to
 * the listener's onClosed when the adapter posts it.
 */
package ru.evrivia.sdk.events;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.DemandStatus;

class ClosedRunnable implements Runnable {
    final AdListenerAdapter adapter;

    ClosedRunnable(AdListenerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.listener.onClosed(new Demand(adapter.demandSource, adapter.format, adapter.placementId)
                .withStatus(DemandStatus.CLOSE));
    }
}
