/*
 * Delivers notifyNotShow and notifyError: the Demand is tagged with the error type via withError
 * rather than withStatus, and the reason text is passed beside it to onNotShow.
 */
package ru.evrivia.sdk.events;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.ErrorType;

class NotShowRunnable implements Runnable {
    final AdListenerAdapter adapter;
    final ErrorType errorType;
    final String message;

    NotShowRunnable(AdListenerAdapter adapter, ErrorType errorType, String message) {
        this.adapter = adapter;
        this.errorType = errorType;
        this.message = message;
    }

    @Override
    public void run() {
        adapter.listener.onNotShow(new Demand(adapter.demandSource, adapter.format, adapter.placementId)
                .withError(errorType), message);
    }
}
