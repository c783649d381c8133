/*
 * Turns gestures detected by the GestureListener base into calls on the player's listener. Each
 * swipe is logged with the player's request id and passed on as its SwipeDirection, and a click is
 * passed on to onPlayerClick.
 */
package ru.evrivia.sdk.ui;

import android.content.Context;

import ru.evrivia.sdk.util.Logger;

class PlayerGestureListener extends GestureListener {
    final VastPlayerView player;

    PlayerGestureListener(VastPlayerView player, Context context) {
        super(context);
        this.player = player;
    }

    @Override
    public void onSwipeRight() {
        Logger.v("VASTPlayer", Logger.formatRequestId(player.requestId) + "Swipped right");
        player.listener.onPlayerSwipped(SwipeDirection.RIGHT);

    }

    @Override
    public void onSwipeLeft() {
        Logger.v("VASTPlayer", Logger.formatRequestId(player.requestId) + "Swipped left");
        player.listener.onPlayerSwipped(SwipeDirection.LEFT);
    }

    @Override
    public void onSwipeTop() {
        Logger.v("VASTPlayer", Logger.formatRequestId(player.requestId) + "Swipped top");
        player.listener.onPlayerSwipped(SwipeDirection.TOP);
    }

    @Override
    public void onSwipeBottom() {
        Logger.v("VASTPlayer", Logger.formatRequestId(player.requestId) + "Swipped bottom");
        player.listener.onPlayerSwipped(SwipeDirection.BOTTOM);
    }

    @Override
    public void onClick() {
        // Unlike the swipe handlers, a click is passed on without a log line.
        player.listener.onPlayerClick();
    }
}
