/*
 * Runs on the player's handler after HideButtonsTask posts it: it logs with the request id and
 * hides the player's controls.
 */
package ru.evrivia.sdk.ui;

import ru.evrivia.sdk.util.Logger;

class HideButtonsRunnable implements Runnable {
    final HideButtonsTask task;

    HideButtonsRunnable(HideButtonsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Logger.d("VASTPlayer", Logger.formatRequestId(task.player.requestId) + "hiding buttons");
        task.player.setControlsVisible(false);
    }
}
