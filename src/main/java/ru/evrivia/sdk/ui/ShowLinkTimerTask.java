/*
 * Timer task that posts a ShowLinkRunnable to the player's handler, moving the links panel update
 * off the timer thread.
 */
package ru.evrivia.sdk.ui;

import java.util.TimerTask;

class ShowLinkTimerTask extends TimerTask {
    final VastPlayerView player;


    ShowLinkTimerTask(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.handler.post(new ShowLinkRunnable(this));
    }
}
