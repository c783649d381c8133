/*
 * Animation end callback that sets the player's form WebView to GONE once its slide-out finishes,
 * reaching the player through the owning CloseFormWebViewClient.
 */
package ru.evrivia.sdk.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class CloseAnimationListener extends AnimatorListenerAdapter {
    final CloseFormWebViewClient owner;


    CloseAnimationListener(CloseFormWebViewClient owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        owner.player.formWebView.setVisibility(View.GONE);
    }
}
