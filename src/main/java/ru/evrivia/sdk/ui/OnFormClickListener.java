/*
 * Click listener that reports a click through onAdClicked with DemandStatus.FORM, the same status
 * CloseFormWebViewClient uses.
 */
package ru.evrivia.sdk.ui;

import android.view.View;

import ru.evrivia.sdk.DemandStatus;

class OnFormClickListener implements View.OnClickListener {
    final VastPlayerView player;


    OnFormClickListener(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void onClick(View view) {
        player.onAdClicked(DemandStatus.FORM);
    }
}
