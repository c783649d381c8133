package ru.evrivia.sdk.events;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.ui.SwipeDirection;

/**
 * Dummy implementation of evrivia listener that's do nothing or can be used as base class
 * for your listeners
 */
public class EmptyAdListener implements EvriviaAdListener {
    /**
     * When fired through AdListenerAdapter, these callbacks run on the UI thread, so an override
     * may touch views directly.
     */
    @Override
    public void onShown(Demand winner) {}

    @Override
    public void onReady(Demand winner) {}

    @Override
    public void onClosed(Demand winner) {}

    @Override
    public void onNoFill(Demand winner) {}

    @Override
    public void onNotShow(Demand winner, String reason) {}

    @Override
    public void onMediaLoading(Demand winner, String reason) {}

    @Override
    public void onPostponed(Demand demand) {}

    /**
     * Swipes reach here from SwipeRunnable. Override this method to react to them.
     */
    @Override
    public void onSwipe(SwipeDirection direction) {

    }
}
