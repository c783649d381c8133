/*
 * Delivers notifyShown: unlike the other runnables the status is not fixed but is the one passed
 * to notifyShown, stamped on a new Demand for onShown.
 */
package ru.evrivia.sdk.events;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.DemandStatus;

class ShownRunnable implements Runnable {
    final AdListenerAdapter adapter;
    final DemandStatus status;

    ShownRunnable(AdListenerAdapter adapter, DemandStatus status) {
        this.adapter = adapter;
        this.status = status;
    }

    @Override
    public void run() {
        adapter.listener.onShown(new Demand(adapter.demandSource, adapter.format, adapter.placementId)
                .withStatus(status));
    }
}
