package ru.evrivia.sdk.events;

import android.support.annotation.Nullable;

import ru.evrivia.sdk.DemandStatus;
import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.ui.SwipeDirection;

/**
 * Listener, which is notified about player events
 */
public interface PlayerEventListener {
    /**
     * Called when player is ready to start
     * this can be used as signal for initialization of player.
     */
    void onBeforeStart();

    /**
     * Called when an error occurred
     * @param errorType error type
     * @param message message text, can be null
     * @param exception exception instance, can be null
     */
    void onError(ErrorType errorType, @Nullable String message, @Nullable Throwable exception);

    /**
     * Called when player completes an appropriate demand
     * @param status - demand status
     */
    void onComplete(DemandStatus status);

    /**
     * Called when expand command issued to fullscreen the demand
     */
    void onExpand();

    /**
     * Called when collapse command is issued
     */
    void onCollapse();

    /**
     * Called on player click
     */
    void onPlayerClick();

    /**
     * Called when player is swipped in some direction
     * @param direction swipe direction
     */
    void onPlayerSwipped(SwipeDirection direction);
}
