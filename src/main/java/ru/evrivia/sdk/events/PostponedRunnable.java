/*
 * Delivers notifyPostponed by passing onPostponed a new Demand for the adapter's source, format
 * and placement with status POSTPONED.
 */
package ru.evrivia.sdk.events;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.DemandStatus;

class PostponedRunnable implements Runnable {
    final AdListenerAdapter adapter;

    PostponedRunnable(AdListenerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.listener.onPostponed(new Demand(adapter.demandSource, adapter.format, adapter.placementId)
                .withStatus(DemandStatus.POSTPONED));
    }
}
