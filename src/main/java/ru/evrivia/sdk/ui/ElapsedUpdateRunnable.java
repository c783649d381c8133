/*
 * Per-tick view update for the elapsed timer: adds 100 ms to the player's counter, clears the
 * loading label, and reveals the ad label and mute icon while they are still INVISIBLE.
 */
package ru.evrivia.sdk.ui;

import android.view.View;

class ElapsedUpdateRunnable implements Runnable {
    final ElapsedTimerTask task;


    ElapsedUpdateRunnable(ElapsedTimerTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        task.player.elapsedCounter += 100;

        task.player.loadingLabel.setText("");

        if (task.player.hasAdLabel() && task.player.adLabelView.getVisibility() == View.INVISIBLE) {
            task.player.adLabelView.setVisibility(View.VISIBLE);
        }

        if (task.player.hasMuteFlag() && task.player.muteIcon.getVisibility() == View.INVISIBLE) {
            task.player.muteIcon.setVisibility(View.VISIBLE);
        }

        // Strictly greater: with 100 ms per tick the counter is 2000 after 20 ticks, so the timer
        // stops on the 21st at 2100.
        if (task.player.elapsedCounter > 2000) {
            task.player.stopElapsedTimer();
        }
    }
}
