package ru.evrivia.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.DemandStatus;
import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.SdkConstants;
import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.AdListenerAdapter;
import ru.evrivia.sdk.events.PlayerEventListener;
import ru.evrivia.sdk.ui.SwipeDirection;
import ru.evrivia.sdk.ui.VastPlayerView;
import ru.evrivia.sdk.util.CallbackRegistry;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.vast.tracking.VASTModel;

/**
 * Base player activity. It is supposed to start explicitly from {@link ru.evrivia.sdk.EvriviaVideoAd}
 */
@SuppressWarnings({"RefusedBequest", "RedundantIfStatement"})
public class FullScreenVideoActivity extends Activity implements PlayerEventListener {

	//<editor-fold desc="Fields and constants" defaultstate="expanded">
	private static final String TAG = "FullScreenVideoActivity";

	private RelativeLayout rootLayout;
    private Thread.UncaughtExceptionHandler exceptionHandler;
    private Thread.UncaughtExceptionHandler previousExceptionHandler;
	private VASTModel vastModel;
    VastPlayerView player;
	private Integer playerPosition;

	private String adUnitId;
	Long requestId;
	//</editor-fold>

	//<editor-fold desc="Constructor" defaultstate="expanded">
	public FullScreenVideoActivity() {
		this.vastModel = null;
		this.adUnitId = null;
		this.requestId = null;
        // This handler becomes the default in onCreate; onDestroy puts the previous one back.
        this.exceptionHandler = new UncaughtErrorHandler(this);
	}
	//</editor-fold>

	//<editor-fold desc="Implementation of PlayerEventListener" defaultstate="expanded">
	/**
	 * Only logs the event, the default back navigation is blocked
	 */
	@Override
	public void onBackPressed() {
        // Back is swallowed, so the activity closes only through onComplete, onError or a null
        // model.
        Logger.v(TAG, Logger.formatRequestId(requestId) + "entered onBackPressed");
        /* Block default behavior */
	}

	@Override
	public void onBeforeStart() {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The player is sized to the current screen before playback starts.
        player.refreshScreenUI(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

	@Override
	public void onCollapse() { /* intentionally left blank */ }

    /**
     * Notifies the registered listener about the playback result and closes the player
     */
	@Override
	public void onComplete(DemandStatus demandStatus) {

        // The cache marks the ad delivered before the listener fires; the activity closes
        // afterwards.
        Logger.d(TAG, Logger.formatRequestId(requestId) + "Releasing storedADid for adunit: " + adUnitId);

        /* mark this impression as delivered */
        EvriviaCache.adDelivered(adUnitId);

        /* Fire callback */
        if (CallbackRegistry.hasListener(requestId)) {
            @SuppressWarnings("ConstantConditions") AdListenerAdapter listener = CallbackRegistry.getListener(requestId);

            // Only CLOSE and COMPLETE reach the listener. Any other status closes the activity
            // silently.
            switch (demandStatus) {
                case CLOSE:
                    listener.notifyClosed();
                    break;

                case COMPLETE:
                    listener.notifyShown(DemandStatus.COMPLETE);
                    break;

                default:
                    break;
            }
        }

        // The player exists only when onCreate found a model.
        if (DemandStatus.COMPLETE == demandStatus && null != player) {
            player.onVideoCompleted();
        }

        // closeActivity removes the listener, so no later callback for this request id reaches it.
        closeActivity();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		/* Change screen options and size of player parent view */
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// The player is resized to the new dimensions; a rotation, for example, swaps width and
		// height.
		player.refreshScreenUI(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/* Get as params */
		Intent intent = getIntent();
		// Extras are read with the keys EvriviaVideoAd writes. Any missing extra arrives as null.
		vastModel = (VASTModel) intent.getSerializableExtra(SdkConstants.EXTRA_VAST_MODEL);
		adUnitId = (String) intent.getSerializableExtra(SdkConstants.EXTRA_AD_UNIT_ID);
		requestId = (Long) intent.getSerializableExtra(SdkConstants.EXTRA_REQUEST_ID);
		playerPosition = (Integer) intent.getSerializableExtra(SdkConstants.EXTRA_PLAYER_POSITION);

        // The default handler applies process-wide. Threads without their own handler then report
        // through UncaughtErrorHandler to onError.
        Logger.v(TAG, Logger.formatRequestId(requestId) + "in onCreate");

        /* Set up uncaught error reaction */
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        /* Screen size and rotation */
		int currentOrientation = getResources().getConfiguration().orientation;
        Logger.d(TAG, Logger.formatRequestId(requestId) + "currentOrientation:" + currentOrientation);

        /* Handle empty position */
        if (null == playerPosition) {
            // With no position given, playback starts from 0.
            playerPosition = 0;
        }

		/* Instantiate Views according to VAST data */
		if (null == vastModel) {
			// With no model, the listener is told the ad was not shown. The activity finishes
			// without building views, so player stays null.
			Logger.e(TAG,
					Logger.formatRequestId(requestId) + "vastModel is not ready. Stopping activity...");
			
			if (CallbackRegistry.hasListener(requestId)) {
				@SuppressWarnings("ConstantConditions")
				AdListenerAdapter listener = CallbackRegistry.getListener(requestId);
				listener.notifyNotShow(ErrorType.ERROR_VIDEO_PLAYBACK, "Given vastModel is null or not valid");
			}
			
			closeActivity();
		} else {
			// setupWindow must run first because requestWindowFeature has to be called before
			// setContentView in buildLayout.
			setupWindow();
			buildLayout();
		}

        // Reached in both branches, even after closeActivity has called finish.
        Evrivia.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        // The process-wide default goes back to the handler that existed before onCreate.
        super.onDestroy();
        Logger.v(TAG, Logger.formatRequestId(requestId) + "Activity (--LIFE CYCLE--). Entered on onDestroy");

        /* Remove the uncaught error handler */
        Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);

        Evrivia.onDestroy(this);
    }

	@Override
	public void onError(ErrorType errorType, String message, Throwable cause) {

		/* Fire callback */
		if (CallbackRegistry.hasListener(requestId)) {
			@SuppressWarnings("ConstantConditions")
			AdListenerAdapter listener = CallbackRegistry.getListener(requestId);
			listener.notifyNotShow(errorType, message);
		}

		// Marked delivered here as well. processLogSending runs with true here and again with
		// false inside closeActivity.
		EvriviaCache.adDelivered(adUnitId);
		Logger.processLogSending(true);

		closeActivity();
	}

	@Override
	public void onExpand() { /* intentionally left blank */ }
	//</editor-fold>

	//<editor-fold desc="Activity lifecycle" defaultstate="expanded">
	@Override
	protected void onPause() {
		super.onPause();

        Logger.v(TAG, Logger.formatRequestId(requestId) + "Activity (--LIFE CYCLE--). Entered on onPause");
        Evrivia.onPause(this);
	}

	@Override
	public void onPlayerClick() {}

	@Override
	public void onPlayerSwipped(SwipeDirection swipeDirection) {}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.v(TAG, Logger.formatRequestId(requestId) + "Activity (--LIFE CYCLE--). Entered on onRestart");

        Evrivia.onRestart(this);
	}

	@Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {

		Logger.v(TAG,
				Logger.formatRequestId(requestId) + "Activity (--LIFE CYCLE--). Entered on onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {

		super.onResume();
		Logger.v(TAG, Logger.formatRequestId(requestId) + "Activity (--LIFE CYCLE--). Entered on onResume");

        Evrivia.onResume(this);
	}

	/**
	 * Logs the lifecycle event and saves the default instance state
	 * 
	 * @param savedInstanceState bundle to save data to
	 */
	@Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {

		Logger.v(TAG, Logger.formatRequestId(requestId)
				+ "Activity (--LIFE CYCLE--). Entered on onSaveInstanceState ");

		super.onSaveInstanceState(savedInstanceState);
    }

	@Override
	protected void onStart() {
		super.onStart();
		Logger.v(TAG, Logger.formatRequestId(requestId) + "Activity (--LIFE CYCLE--). Entered onStart");

        Evrivia.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.v(TAG, Logger.formatRequestId(requestId) + "Activity (--LIFE CYCLE--). Entered on onStop");

        Evrivia.onStop(this);
	}
	//</editor-fold>

	//<editor-fold desc="Player callbacks" defaultstate="expanded">

	/**
	 * Close player activity, pausing the player, sending logs and removing the registered listener
	 */
	private void closeActivity() {

		// The player is null when closing straight from onCreate because there was no model.
		if (null != player) {
			player.pausePlayback(false);
		}

		Logger.processLogSending(false);
		// The listener is removed before finishing, so later hasListener checks for this request
		// id return false.
		CallbackRegistry.removeListener(requestId);
		finish();
	}
	//</editor-fold>

	//<editor-fold desc="Layout stuff activity" defaultstate="expanded">

	private void setupWindow() {

		/* Remove title bar */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* Hide top notification bar */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void buildLayout() {

        LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(params);
        rootLayout.setPadding(0, 0, 0, 0);
        rootLayout.setBackgroundColor(Color.BLACK);

        /* Player option flags */
        int playerFlag = 223;

        // This activity serves as both the context and the event listener.
        player = new VastPlayerView(this, this, adUnitId, true, vastModel, playerPosition,
                playerFlag,
                "fullscreen", requestId);

        LayoutParams pvParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The player is vertically centred on a black full-screen root.
        pvParams.addRule(RelativeLayout.CENTER_VERTICAL);

		rootLayout.addView(player, pvParams);

		setContentView(rootLayout);
	}

	//</editor-fold>
}
