/*
 * Click listener that reports each click to the player as an ad click with DemandStatus.CLICK.
 */
package ru.evrivia.sdk.ui;

import android.view.View;

import ru.evrivia.sdk.DemandStatus;

class OnVideoClickListener implements View.OnClickListener {
    final VastPlayerView player;


    OnVideoClickListener(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void onClick(View view) {
        player.onAdClicked(DemandStatus.CLICK);
    }
}
