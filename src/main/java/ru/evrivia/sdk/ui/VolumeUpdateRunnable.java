/*
 * One step of a volume fade-in driven by VolumeTimerTask. Each run adds 100 ms to volumeTicks, and
 * from 2000 ms on it raises volumeLevel by 0.0333 and applies it while the media player exists and
 * uses duration. The ramp stops at 5000 ms or at full volume.
 */
package ru.evrivia.sdk.ui;

import ru.evrivia.sdk.util.Logger;

class VolumeUpdateRunnable implements Runnable {
    final VolumeTimerTask task;


    VolumeUpdateRunnable(VolumeTimerTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.player.volumeTicks+=100;
            // With ticks 100 ms apart, steps run from 2000 through 5000 ms inclusive: 31 steps,
            // adding about 1.03 to the level unless it reaches 1.0 first.
            if (task.player.volumeTicks >= 2000) {
                task.player.volumeLevel+=0.0333f;
                if (task.player.mediaPlayer != null && task.player.mediaPlayer.isUseDuration()) {
                    task.player.mediaPlayer.setVolume(task.player.volumeLevel, task.player.volumeLevel);
                }
                else {
                    Logger.w("VASTPlayer", "Can't ajust volume level because media player was stopped and set to null in a separate thread. Stopping VolumeTimer...");
                    task.player.stopVolumeTimer();
                }
            }
            if(task.player.volumeTicks >= 5000 || task.player.volumeLevel >= 1.0f) {
                task.player.stopVolumeTimer();
            }
        }
        catch(Exception ex) {
            Logger.e("VASTPlayer", "Unknown exception in startVolumeTimer method", ex);
            // Cancels the player's volumeTimer directly here, where the normal paths call
            // stopVolumeTimer.
            task.player.volumeTimer.cancel();
        }
    }
}
