/*
 * Click listener that reports each click on its view to the player as an ad click with
 * DemandStatus.CLICK.
 */
package ru.evrivia.sdk.ui;

import android.view.View;

import ru.evrivia.sdk.DemandStatus;

class OnAdClickListener implements View.OnClickListener {
    final VastPlayerView player;


    OnAdClickListener(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void onClick(View view) {
        player.onAdClicked(DemandStatus.CLICK);
    }
}
