/*
 * Timer task that posts a VolumeUpdateRunnable to the player's handler on each tick, so the volume
 * ramp runs on the handler's thread.
 */
package ru.evrivia.sdk.ui;

import java.util.TimerTask;

class VolumeTimerTask extends TimerTask {
    final VastPlayerView player;


    VolumeTimerTask(VastPlayerView player) {
        super();
        this.player = player;
    }

    @Override
    public void run() {
        player.handler.post(new VolumeUpdateRunnable(this));
    }
}
