/*
 * WebView client for the player's form page that intercepts every navigation and never lets the
 * WebView load it. A close URL slides the form down by the screen height, resumes playback, tracks
 * collapse and notifies the listener. A form URL runs the player's URL, click-through and FORM
 * click handling. Other URLs are swallowed.
 */
package ru.evrivia.sdk.ui;

import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.evrivia.sdk.DemandStatus;
import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.vast.tracking.TrackingEvent;

class CloseFormWebViewClient extends WebViewClient {
    final VastPlayerView player;


    CloseFormWebViewClient(VastPlayerView player) {
        super();
        this.player = player;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Prefix match, so anything after this path, such as a query string, still matches.
            if (url.startsWith("http://ads.vendor.example/close")) {
                // Any exception from here on, including a missing activity, ends in stopOnError
                // below.
                DisplayMetrics metrics = player.activityRef.get().getResources().getDisplayMetrics();
                // The view stays visible during the 500 ms slide; CloseAnimationListener hides it
                // when the animation ends.
                player.formWebView.animate()
                        .translationY(metrics.heightPixels)
                        .setDuration(500)
                        .setListener(new CloseAnimationListener(this));

                player.resumePlayback(false);
                player.trackEvent(TrackingEvent.collapse);
                player.listener.onCollapse();
            }
            else if (url.startsWith("http://ads.vendor.example/form")) {
                player.processUrlEvent(url, false);
                player.processClickThroughEvent();
                player.processClickActions(DemandStatus.FORM);
            }
        }
        catch (Exception e) {
            player.stopOnError(ErrorType.ERROR_UNKNOWN, "Unknown exception while clicking on WebView", e);
        }

        // Returned for every URL, so the WebView itself never navigates.
        return true;
    }
}
