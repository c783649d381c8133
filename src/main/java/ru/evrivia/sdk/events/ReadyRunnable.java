/*
 * Delivers notifyReady: the Demand gets status READY and then the cost given to notifyReady, so
 * the listener's onReady sees both on one object.
 */
package ru.evrivia.sdk.events;

import java.math.BigDecimal;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.DemandStatus;

class ReadyRunnable implements Runnable {
    final AdListenerAdapter adapter;
    final BigDecimal cost;

    ReadyRunnable(AdListenerAdapter adapter, BigDecimal cost) {
        this.adapter = adapter;
        this.cost = cost;
    }

    @Override
    public void run() {
        adapter.listener.onReady(new Demand(adapter.demandSource, adapter.format, adapter.placementId)
                .withStatus(DemandStatus.READY)
                .withCost(cost));
    }
}
