package ru.evrivia.sdk.events;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.ui.SwipeDirection;

/**
 * Receives the events of an ad. AdListenerAdapter calls these on the UI thread.
 */
public interface EvriviaAdListener {
    void onShown(Demand winner);

    void onReady(Demand winner);

    void onClosed(Demand winner);

    void onNoFill(Demand winner);

    void onNotShow(Demand winner, String reason);

    void onMediaLoading(Demand winner, String reason);

    void onPostponed(Demand demand);

    void onSwipe(SwipeDirection direction);
}
