/*
 * An animation listener that takes the container's content view out of layout when the fade-out
 * ends. Start and repeat events are ignored.
 */
package ru.evrivia.sdk.nativead;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the container's content view once its fade-out animation ends.
 */
class FadeOutListener implements Animation.AnimationListener {

    final NativeAdContainer container;

    FadeOutListener(NativeAdContainer container) {
        this.container = container;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the view also gives up its space.
        container.contentView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
