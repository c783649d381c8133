/*
 * Delivers notifySwipe by passing only the swipe direction to onSwipe; no Demand is built for this
 * event.
 */
package ru.evrivia.sdk.events;

import ru.evrivia.sdk.ui.SwipeDirection;

class SwipeRunnable implements Runnable {
    final AdListenerAdapter adapter;
    final SwipeDirection direction;

    SwipeRunnable(AdListenerAdapter adapter, SwipeDirection direction) {
        this.adapter = adapter;
        this.direction = direction;
    }

    @Override
    public void run() {
        adapter.listener.onSwipe(direction);
    }
}
