/*
 * Click listener for a skip control; it has no handling of its own and hands the click entirely to
 * the player.
 */
package ru.evrivia.sdk.ui;

import android.view.View;

class OnSkipClickListener implements View.OnClickListener {
    final VastPlayerView player;


    OnSkipClickListener(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        // Skip goes through closeClicked.
        player.closeClicked();
    }
}
