/*
 * Counts down the ad's remaining time on the player's handler, once per TimeLeftTask tick. It
 * updates the label and stops the time-left timer at zero or when no media player exists.
 */
package ru.evrivia.sdk.ui;

import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.util.TimeFormatter;
import ru.evrivia.sdk.vast.R;

class TimeLeftRunnable implements Runnable {
    final TimeLeftTask task;

    TimeLeftRunnable(TimeLeftTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            if (task.player.mediaPlayer != null) {
                // The value returned by decrementRemainingSeconds is what gets formatted into the
                // player_time_left string, so the label shows the count after this tick's
                // decrement.
                task.player.timeLeftLabel.setText(task.player.getResources().getString(R.string.player_time_left,
                        TimeFormatter.format(task.player.mediaPlayer.decrementRemainingSeconds())));
                Logger.v("VASTPlayer", Logger.formatRequestId(task.player.requestId) + "TimeLeftTimer invoked and decreased remaining time to: " + task.player.mediaPlayer.getRemainingSeconds());
                // Zero remaining seconds ends the countdown, so no tick runs past the end of the
                // ad.
                if (task.player.mediaPlayer.getRemainingSeconds() == 0) {
                    Logger.v("VASTPlayer", Logger.formatRequestId(task.player.requestId) + "Ad remain time comes to 0. Stopping timer");
                    task.player.stopTimeLeftTimer();
                }
            } else {
                // With no media player there is nothing to count down, so the timer is stopped as
                // well.
                task.player.stopTimeLeftTimer();
            }
        } catch (Exception e) {
            Logger.e("VASTPlayer", "Unknown exception in startTimeLeftTimer method", e);
            // On any failure the timer is cancelled directly, without going through
            // stopTimeLeftTimer.
            task.player.timeLeftTimer.cancel();
        }
    }
}
