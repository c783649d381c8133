/*
 * Timer callback that posts a HideButtonsRunnable to the player's handler, so the hiding happens
 * there and not on the timer thread.
 */
package ru.evrivia.sdk.ui;

import java.util.TimerTask;

class HideButtonsTask extends TimerTask {
    final VastPlayerView player;

    HideButtonsTask(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.handler.post(new HideButtonsRunnable(this));
    }
}
