/*
 * Animation end callback that makes the player's form WebView VISIBLE only after its animation
 * finishes, the counterpart of HideAnimationListener.
 */
package ru.evrivia.sdk.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ShowAnimationListener extends AnimatorListenerAdapter {
    final VastPlayerView player;


    ShowAnimationListener(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        player.formWebView.setVisibility(View.VISIBLE);
    }
}
