/*
 * Click listener whose onClick has no effect, so clicks on a view using it are absorbed without
 * any player action.
 */
package ru.evrivia.sdk.ui;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
    final VastPlayerView player;


    NoOpClickListener(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        //NoOp
    }
}
