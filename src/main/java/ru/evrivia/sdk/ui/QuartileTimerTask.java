/*
 * Timer task that polls the player's position and fires VAST progress events in order: start,
 * first quartile, midpoint and third quartile. The media player's progressCount records how many
 * have fired, so each tick fires at most one and a jump in position catches up over later ticks.
 * After third quartile it stops its own timer; completion is reported by EvriviaMediaPlayer.
 */
package ru.evrivia.sdk.ui;

import java.util.TimerTask;

import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.vast.tracking.TrackingEvent;

class QuartileTimerTask extends TimerTask {
    final VastPlayerView player;
    /**
     * Duration in ms; it must be non-zero or the percent division throws, which the catch turns
     * into cancel().
     */
    final int duration;


    QuartileTimerTask(VastPlayerView player, int duration) {
        super();
        this.player = player;
        this.duration = duration;
    }

    @Override
    public void run() {
        try {
            int currentPosition = player.mediaPlayer.safeCurrentPosition();

            // safeCurrentPosition returns 0 when the position is unknown, so the tick is skipped
            // instead of counting as start.
            if(currentPosition == 0) return;
            // For example 7600 of 30000 ms gives 25, which meets progressCount 1 and fires first
            // quartile.
            int percentPlayed = currentPosition * 100 / duration;
            int progressCount = player.mediaPlayer.getProgressCount();

            // Thresholds are 0, 25, 50 and 75 percent, so start fires on the first tick with any
            // non-zero position.
            if (percentPlayed >= progressCount * 25) {
                if (progressCount == 0) {
                    Logger.i("VASTPlayer", Logger.formatRequestId(player.requestId) + "Video at start: (" + percentPlayed + "%)");
                    player.trackEvent(TrackingEvent.start);
                    player.mediaPlayer.setInterrupted(true);
                }
                else if (progressCount == 1) {
                    Logger.i("VASTPlayer", Logger.formatRequestId(player.requestId) + "Video at first quartile: (" + percentPlayed + "%)");
                    player.trackEvent(TrackingEvent.firstQuartile);
                }
                else if (progressCount == 2) {
                    Logger.i("VASTPlayer", Logger.formatRequestId(player.requestId) + "Video at midpoint: (" + percentPlayed + "%)");
                    player.trackEvent(TrackingEvent.midpoint);
                }
                else if (progressCount == 3) {
                    Logger.i("VASTPlayer", Logger.formatRequestId(player.requestId) + "Video at third quartile: (" + percentPlayed + "%)");
                    player.trackEvent(TrackingEvent.thirdQuartile);
                    player.stopQuartileTimer();
                }

                // If trackEvent throws, this line is not reached: the count stays put and the
                // catch cancels the task.
                player.mediaPlayer.incrementProgressCount();
            }

        }
        catch (Exception ex) {
            Logger.e("VASTPlayer", "Unknown exception in startQuartileTimer method", ex);
            // Cancels only this task; the player's timer object is not touched.
            cancel();
        }
    }
}
