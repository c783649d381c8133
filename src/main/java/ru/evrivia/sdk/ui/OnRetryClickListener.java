/*
 * Click listener that forwards each click to the player's playPauseClicked toggle.
 */
package ru.evrivia.sdk.ui;

import android.view.View;

class OnRetryClickListener implements View.OnClickListener {
    final VastPlayerView player;


    OnRetryClickListener(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        player.playPauseClicked();
    }
}
