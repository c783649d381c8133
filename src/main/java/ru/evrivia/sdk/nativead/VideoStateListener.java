package ru.evrivia.sdk.nativead;

/**
 * Owner callbacks for an inline ad: onResumed when a player is added, onCompleted after it
 * finishes, onPaused when it moves to full screen.
 */
public interface VideoStateListener {

    void onPaused();

    void onCompleted();

    void onResumed();
}
