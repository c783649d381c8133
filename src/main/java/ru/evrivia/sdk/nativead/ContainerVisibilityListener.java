package ru.evrivia.sdk.nativead;

import java.util.List;

/**
 * Unlike EvriviaNativeView, visible is handled before hidden here, so a call carrying both lists
 * ends paused.
 */
final class ContainerVisibilityListener implements VisibilityListener {

    final NativeAdContainer container;

    ContainerVisibilityListener(NativeAdContainer container) {
        this.container = container;
    }

    @Override
    public void onVisibilityChanged(List visibleViews, List hiddenViews) {
        if (visibleViews.size() > 0) {
            if (container.player != null) container.player.resumePlayback(true);
            long visiblePercent = ((VisibleViewInfo) visibleViews.get(0)).getVisiblePercent();
            // Same level formula as the single view: a visible percent of 80 gives (80 - 50) * 2
            // = 60.
            if (container.player != null) container.player.setVolumeLevel((visiblePercent - 50L) * 2L);
        }
        if (hiddenViews.size() > 0) {
            if (container.player != null) container.player.pausePlayback(true);
        }
    }
}
