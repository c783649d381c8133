package ru.evrivia.sdk.events;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import ru.evrivia.sdk.DemandSource;
import ru.evrivia.sdk.DemandStatus;
import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.Format;
import ru.evrivia.sdk.ui.SwipeDirection;
import ru.evrivia.sdk.util.Logger;

/**
 * Forwards events to an EvriviaAdListener. All of these events are raised on the UI thread.
 */
public class AdListenerAdapter {
    /**
     * Tag passed to Logger for every message from this class.
     */
    private static final String TAG = "AdListenerAdapter";

    /**
     * A null listener turns every notify method into a no-op. The runnables read this field when
     * they run on the UI thread, not when they are queued.
     */
    EvriviaAdListener listener;
    DemandSource demandSource;
    Format format;
    String placementId;
    /**
     * Held weakly so that an adapter kept by the SDK does not keep the activity alive. Events are
     * posted through this activity's runOnUiThread while it lives.
     */
    WeakReference<Activity> activityRef;

    /**
     * Create new instance of AdListenerAdapter
     *
     * @param listener Listener that receives the events
     * @param demandSource Demand source the demand belongs to
     * @param format Demand format
     * @param placementId Demand placementId
     * @param activity Activity whose UI thread delivers the events
     */
    public AdListenerAdapter(EvriviaAdListener listener, DemandSource demandSource, Format format, String placementId, Activity activity) {
        this.listener = listener;
        this.demandSource = demandSource;
        this.format = format;
        this.placementId = placementId;
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Runs the event on the activity's UI thread, or on the main thread once the activity has been
     * collected.
     */
    private void runOnUiThread(Runnable event) {
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(event);
        } else {
            new Handler(Looper.getMainLooper()).post(event);
        }
    }

    /**
     * @return Parent demand source
     */
    public DemandSource getDemandSource() {
        return demandSource;
    }

    /**
     * Notifies listener that media is loading
     *
     * @param reason Message about reason
     */
    public void notifyMediaLoading(final String reason) {
        if (listener != null) {
            // runOnUiThread runs the runnable at once when called on the UI thread, so the
            // listener may fire before this method returns. From any other thread it is queued.
            Logger.v(TAG, "Sending onMediaLoading to listener");
            runOnUiThread(new MediaLoadingRunnable(this, reason));
        }
    }

    /**
     * Notifies listener that demand is ready to show / play
     *
     * @param cost Cost of this demand
     */
    public void notifyReady(final BigDecimal cost) {
        if (listener != null) {
            Logger.v(TAG, "sending ready to the listener");
            runOnUiThread(new ReadyRunnable(this, cost));
        }
    }

    /**
     * Notifies listener that demand is shown / presented
     *
     * @param demandStatus Status of demand
     */
    public void notifyShown(final DemandStatus demandStatus) {
        if (listener != null) {
            Logger.v(TAG, "Sending onShown to listener");
            runOnUiThread(new ShownRunnable(this, demandStatus));
        }
    }

    /**
     * Sends error generated event
     *
     * @param errorType Error Type that we send to listener
     */
    public void notifyError(final ErrorType errorType) {
        // errorType must not be null, because its toString() is called on the caller's thread
        // before anything is queued.
        notifyNotShow(errorType, "Error Message: " + errorType.toString());
    }

    /**
     * Notifies listener that demand is not shown
     *
     * @param reason Reason why we are not shown.
     */
    public void notifyNotShow(final ErrorType errorType, final String reason) {
        if (listener != null) {
            Logger.v(TAG, "Sending onNotShow to listener");
            runOnUiThread(new NotShowRunnable(this, errorType, reason));
        }
    }

    /**
     * Notify listener that user swipped player.
     *
     * @param direction Direction of swipe.
     */
    public void notifySwipe(final SwipeDirection direction) {
        if (listener != null) {
            Logger.v(TAG, "Sending onMediaLoading to listener");
            runOnUiThread(new SwipeRunnable(this, direction));
        }
    }

    /**
     * @return Format for which adapter works
     */
    public Format getFormat() {
        return format;
    }

    /**
     * Notify listener that current demand declare postponed.
     */
    public void notifyPostponed() {
        if (listener != null) {
            Logger.v(TAG, "sending onPostponed to the listener");
            runOnUiThread(new PostponedRunnable(this));
        }
    }

    /**
     * Notify listener that no fill happened.
     */
    public void notifyNoFill() {
        if (listener != null) {
            Logger.v(TAG, "sending NoFill to the listener");
            runOnUiThread(new NoFillRunnable(this));
        }
    }

    /**
     * Notifies the listener that the demand was closed. It is delivered as a Demand with status
     * CLOSE.
     */
    public void notifyClosed() {
        if (listener != null) {
            Logger.v(TAG, "Sending onClosed to listener");
            runOnUiThread(new ClosedRunnable(this));
        }
    }
}
