/*
 * Timer callback that posts a ShowCloseButtonRunnable to the player's handler, moving the
 * close-button change off the timer thread.
 */
package ru.evrivia.sdk.ui;

import java.util.TimerTask;

class ShowCloseButtonTask extends TimerTask {
    final VastPlayerView player;

    ShowCloseButtonTask(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.handler.post(new ShowCloseButtonRunnable(this));
    }
}
