/*
 * MediaPlayer subclass that registers itself as its own completion listener and keeps the
 * bookkeeping the player view reads: prepared, completed, interrupted, muted and looping flags, a
 * remaining-seconds countdown and a quartile progress counter. On completion it sets completed,
 * passes DemandStatus.COMPLETE to each registered PlayerEventListener, then stops, detaches
 * listeners and releases itself, so the instance cannot be used afterwards. safeCurrentPosition
 * wraps getCurrentPosition with retries for callers that poll from timers.
 */
package ru.evrivia.sdk.ui;

import android.media.MediaPlayer;

import java.util.HashSet;
import java.util.Set;

import ru.evrivia.sdk.DemandStatus;
import ru.evrivia.sdk.events.PlayerEventListener;
import ru.evrivia.sdk.util.Logger;

public class EvriviaMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener {

    private final static String TAG = "EvriviaMediaPlayer";

    private int remainingSeconds;
    private boolean useDuration = false;
    private int progressCount = 0;
    boolean prepared = false;
    boolean completed = false;
    boolean interrupted = false;
    boolean muted = false;
    boolean looping;

    /**
     * Raw set of PlayerEventListener; adding the same listener twice keeps one entry, and
     * notification order is not defined.
     */
    private Set listeners = new HashSet();


    public EvriviaMediaPlayer() {
        super();
        // Self-registration that cleanUp later removes.
        this.setOnCompletionListener(this);
    }

    /**
     * Private and called only from onCompletion; after release() this MediaPlayer must not be used
     * again.
     */
    private void cleanUp() {
        Logger.d(TAG, "entered cleanup method of EvriviaMediaPlayer");

        if (this.isPlaying()) {
            this.stop();
        }

        this.setOnCompletionListener(null);
        this.setOnErrorListener(null);
        this.setOnPreparedListener(null);
        // Also resets remainingSeconds to 0.
        this.setUseDuration(false);
        listeners.clear();
        this.release();
    }

    public synchronized void updateRemainingSeconds(long currentPosition) {
        // The cast applies before the division, which truncates: duration 30000 and position 12500
        // give 17500 / 1000 = 17.
        int realRemainingSeconds = (int) (this.getDuration() - currentPosition) / 1000;

        if (this.remainingSeconds != realRemainingSeconds) {
            this.remainingSeconds = realRemainingSeconds;
        }
    }

    public void addListener(PlayerEventListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Enabling seeds the countdown from getDuration() at this moment: 30000 ms gives 30 seconds.
     */
    public void setUseDuration(boolean useDuration) {
        this.useDuration = useDuration;
        if (useDuration) {
            remainingSeconds = this.getDuration() / 1000;
        }
        else {
            remainingSeconds = 0;
        }
    }

    public boolean isUseDuration() {
        return this.useDuration;
    }

    /**
     * Synchronized like updateRemainingSeconds; nothing here stops the count going below zero.
     */
    public synchronized int decrementRemainingSeconds() {
        return --this.remainingSeconds;
    }

    public void removeListener(PlayerEventListener listener) {
        this.listeners.remove(listener);
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public int getRemainingSeconds() {
        return this.remainingSeconds;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Counts quartile events already fired; QuartileTimerTask compares progressCount * 25 with the
     * percent played.
     */
    public synchronized void incrementProgressCount() {
        this.progressCount++;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public int getProgressCount() {
        return this.progressCount;
    }

    public void setLoopingFlag(boolean looping) {
        this.looping = looping;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public boolean isInterrupted() {
        return this.interrupted;
    }

    public boolean isLoopingFlag() {
        return this.looping;
    }

    /**
     * Retries getCurrentPosition while it throws IllegalStateException and returns 0 after four
     * such failures. Other exceptions are logged but do not count as a failure.
     */
    public int safeCurrentPosition() {
        int currentPosition = -1;
        int failedAttempts = 1;

        while (currentPosition < 0 && failedAttempts < 5) {
            try {
                currentPosition = getCurrentPosition();
            } catch (IllegalStateException e) {
                //Invalid integer timestamps cannot be less than 0; keep trying until found
                failedAttempts++;
            } catch (Exception e) {
                Logger.e(TAG, "Unknown exception in mediaPlayer.getCurrentPosition(): " + e.getMessage(), e);
            }
        }

        // 0 doubles as "unknown"; QuartileTimerTask skips a tick that reads 0.
        if (failedAttempts >= 5) currentPosition = 0;
        return currentPosition;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Set before notifying, so listeners already see isCompleted() return true.
        this.completed = true;
        Logger.v(TAG, "Video completed. Setting videoCompleted flag to true");

        for (Object listener : listeners) {
            ((PlayerEventListener)listener).onComplete(DemandStatus.COMPLETE);
        }

        // Runs after the listeners, so they can still query this player inside onComplete.
        cleanUp();
    }
}
