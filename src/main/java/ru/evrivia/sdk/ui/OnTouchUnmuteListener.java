/*
 * Touch listener that, on any touch event, unmutes the player, tracks the unmute event and hides
 * the mute icon. Returning false leaves the touch for the view's other handlers.
 */
package ru.evrivia.sdk.ui;

import android.view.MotionEvent;
import android.view.View;

import ru.evrivia.sdk.vast.tracking.TrackingEvent;

class OnTouchUnmuteListener implements View.OnTouchListener {
    final VastPlayerView player;


    OnTouchUnmuteListener(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        player.unmute();

        player.trackEvent(TrackingEvent.unmute);
        player.muteIcon.setVisibility(View.GONE);
        return false;
    }
}
