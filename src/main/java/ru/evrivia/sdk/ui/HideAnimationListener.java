/*
 * Animation end callback that sets the player's form WebView to GONE when its animation finishes.
 * It holds the player directly, where CloseAnimationListener goes through its owner.
 */
package ru.evrivia.sdk.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideAnimationListener extends AnimatorListenerAdapter {
    final VastPlayerView player;


    HideAnimationListener(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        player.formWebView.setVisibility(View.GONE);
    }
}
