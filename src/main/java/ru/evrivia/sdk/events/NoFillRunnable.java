/*
 * Delivers notifyNoFill by handing the listener's onNoFill a new Demand for the adapter's source,
 * format and placement, marked NO_FILL.
 */
package ru.evrivia.sdk.events;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.DemandStatus;

class NoFillRunnable implements Runnable {
    final AdListenerAdapter adapter;

    NoFillRunnable(AdListenerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.listener.onNoFill(new Demand(adapter.demandSource, adapter.format, adapter.placementId)
                .withStatus(DemandStatus.NO_FILL));
    }
}
