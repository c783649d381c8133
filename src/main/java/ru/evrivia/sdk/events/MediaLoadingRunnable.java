/*
 * Delivers notifyMediaLoading: builds a Demand from the adapter's source, format and placement
 * with status POSTPONED and passes it, with the reason text, to onMediaLoading.
 */
package ru.evrivia.sdk.events;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.DemandStatus;

class MediaLoadingRunnable implements Runnable {
    final AdListenerAdapter adapter;
    final String message;

    MediaLoadingRunnable(AdListenerAdapter adapter, String message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public void run() {
        adapter.listener.onMediaLoading(new Demand(adapter.demandSource, adapter.format, adapter.placementId)
                .withStatus(DemandStatus.POSTPONED), message);
    }
}
