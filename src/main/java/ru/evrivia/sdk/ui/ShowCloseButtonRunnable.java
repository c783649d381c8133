/*
 * Posted by ShowCloseButtonTask onto the player's handler, it reveals the player's close button
 * and then stops the close-button timer through the player.
 */
package ru.evrivia.sdk.ui;

import android.view.View;

import ru.evrivia.sdk.util.Logger;

class ShowCloseButtonRunnable implements Runnable{
    final ShowCloseButtonTask task;

    ShowCloseButtonRunnable(ShowCloseButtonTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Logger.v("VASTPlayer", Logger.formatRequestId(task.player.requestId) + "show close button");
        task.player.closeButton.setVisibility(View.VISIBLE);
        task.player.stopCloseButtonTimer();
    }
}
