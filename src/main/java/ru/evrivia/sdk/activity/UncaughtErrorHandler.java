/*
 * Logs any exception that reaches this handler with the player activity's request id, then passes
 * it to that activity's onError, which notifies the registered listener, marks the ad delivered
 * and closes the player.
 */
package ru.evrivia.sdk.activity;

import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.util.Logger;

/**
 * Used as uncaught exception handler in FullScreenVideoActivity
 */
class UncaughtErrorHandler implements Thread.UncaughtExceptionHandler {

	final FullScreenVideoActivity activity;

	UncaughtErrorHandler(FullScreenVideoActivity playerActivity) {
		this.activity = playerActivity;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
        Logger.e("FullScreenVideoActivity", Logger.formatRequestId(activity.requestId) + "Uncaught exception handler....", e);
        activity.onError(ErrorType.ERROR_UNKNOWN, "Unexpected error occurred", e);
	}
}
