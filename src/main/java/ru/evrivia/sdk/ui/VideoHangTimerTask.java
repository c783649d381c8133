/*
 * Timer task that detects stalled video with a sliding window of up to ten playback positions.
 * Once the window is full, playback counts as hung if the newest sample is not above the oldest
 * and no sample is below the newest. On a hang the player flags an error, stops the progress
 * timer, fires error events and stops with ERROR_VIDEO_PLAYBACK. The caller supplies the history
 * list, and each tick changes it here.
 */
package ru.evrivia.sdk.ui;

import java.util.LinkedList;
import java.util.TimerTask;

import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.util.Logger;

class VideoHangTimerTask extends TimerTask {
    final VastPlayerView player;
    /**
     * Holds Integer positions in ms, oldest first; only positive readings are added, so zero
     * readings never fill the window.
     */
    final LinkedList progressHistory;
    int sampleLimit = 10;


    VideoHangTimerTask(VastPlayerView player, LinkedList progressHistory) {
        super();
        this.player = player;
        this.progressHistory = progressHistory;
    }

    @Override
    public void run() {
        try {
            if(player.mediaPlayer != null) {

                // A full window is checked and then loses its oldest sample, so the next positive
                // reading brings it back to sampleLimit.
                if (progressHistory.size() == sampleLimit) {
                    int oldestProgress = (int) progressHistory.getFirst();
                    int youngestProgress = (int) progressHistory.getLast();

                    // E.g. ten samples of 5000 count as a hang. 4000 … 5000, or a window with a
                    // sample below the newest, drops the oldest and keeps sampling.
                    if (youngestProgress <= oldestProgress) {
                        boolean playbackHang = true;

                        for (Object timePoint : progressHistory) {

                            if ((int) timePoint < youngestProgress) {
                                playbackHang = false;
                                break;
                            }
                        }

                        if (playbackHang) {
                            player.hasError = true;
                            player.stopVideoProgressTimer();
                            player.processErrorEvents();

                            Logger.e("VASTPlayer", Logger.formatRequestId(player.requestId) + "Video hang detected. Stopping... idd: " + player.adType);
                            player.stopOnError(ErrorType.ERROR_VIDEO_PLAYBACK, "detected video hang", null);
                        }
                    }
                    progressHistory.removeFirst();
                }

                // Read directly, not through safeCurrentPosition, so an IllegalStateException
                // reaches the catch and cancels the task.
                int currentMilliseconds = player.mediaPlayer.getCurrentPosition();

                if (currentMilliseconds > 0) {
                    progressHistory.addLast(currentMilliseconds);
                }
            }
        } catch (Exception ex) {
            Logger.e("VASTPlayer", "Unknown exception in startVideoProgressTimer method", ex);
            cancel();
        }
    }
}
