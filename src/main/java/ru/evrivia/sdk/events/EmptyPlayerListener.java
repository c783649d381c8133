package ru.evrivia.sdk.events;

import android.support.annotation.Nullable;

import ru.evrivia.sdk.DemandStatus;
import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.ui.SwipeDirection;

/**
 * Ignores every player event. A subclass overrides only the events it needs.
 */
public class EmptyPlayerListener implements PlayerEventListener {
    @Override
    public void onBeforeStart() {
        // Do nothing here, sorry
    }

    /**
     * The message and throwable may be null according to the interface. Both are ignored here.
     */
    @Override
    public void onError(ErrorType errorType, @Nullable String message, @Nullable Throwable throwable) {
        // Do nothing here, sorry
    }

    @Override
    public void onComplete(DemandStatus status) {
            // Do nothing here, sorry
    }

    @Override
    public void onExpand() {
        // Do nothing here, sorry
    }

    @Override
    public void onCollapse() {
        // Do nothing here, sorry
    }

    @Override
    public void onPlayerClick() {
        // Do nothing here, sorry
    }

    @Override
    public void onPlayerSwipped(SwipeDirection direction) {
        // Do nothing here, sorry
    }
}
