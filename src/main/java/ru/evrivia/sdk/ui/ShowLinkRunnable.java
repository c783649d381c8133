/*
 * Posted by ShowLinkTimerTask: marks links ready, refreshes the links panel, then stops the links
 * panel timer so later ticks do not repeat it.
 */
package ru.evrivia.sdk.ui;

import ru.evrivia.sdk.util.Logger;

class ShowLinkRunnable implements Runnable {
    final ShowLinkTimerTask task;


    ShowLinkRunnable(ShowLinkTimerTask task) {

        this.task = task;
    }

    @Override
    public void run() {
        Logger.v("VASTPlayer", Logger.formatRequestId(task.player.requestId) + "show link to the target site");
        task.player.linksReady = true;
        task.player.refreshLinksPanel();
        task.player.stopLinksPanelTimer();
    }
}
