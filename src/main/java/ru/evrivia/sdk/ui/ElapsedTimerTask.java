/*
 * Timer task that posts an ElapsedUpdateRunnable to the player's handler on each tick, so the view
 * updates run on the handler's thread.
 */
package ru.evrivia.sdk.ui;

import java.util.TimerTask;

class ElapsedTimerTask extends TimerTask {
    final VastPlayerView player;


    ElapsedTimerTask(VastPlayerView player) {
        super();
        this.player = player;
    }

    @Override
    public void run() {
        player.handler.post(new ElapsedUpdateRunnable(this));
    }
}
