/*
 * Timer callback that posts a TimeLeftRunnable to the player's handler, so each countdown tick
 * touches the label there.
 */
package ru.evrivia.sdk.ui;

import java.util.TimerTask;

class TimeLeftTask extends TimerTask {
    final VastPlayerView player;

    TimeLeftTask(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.handler.post(new TimeLeftRunnable(this));
    }
}
