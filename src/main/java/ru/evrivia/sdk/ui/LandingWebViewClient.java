/*
 * WebView client that turns every navigation into a DemandStatus.CLICK on the player and returns
 * true, so the WebView never loads the URL itself.
 */
package ru.evrivia.sdk.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.evrivia.sdk.DemandStatus;

class LandingWebViewClient extends WebViewClient {
    final VastPlayerView player;


    LandingWebViewClient(VastPlayerView player) {
        super();
        this.player = player;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        player.onAdClicked(DemandStatus.CLICK);
        return true;
    }
}
