/*
 * Click listener that reports a click to the player through onAdClicked with DemandStatus.CALL
 * instead of CLICK.
 */
package ru.evrivia.sdk.ui;

import android.view.View;

import ru.evrivia.sdk.DemandStatus;

class OnCallClickListener implements View.OnClickListener {
    final VastPlayerView player;


    OnCallClickListener(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        player.onAdClicked(DemandStatus.CALL);
    }
}
