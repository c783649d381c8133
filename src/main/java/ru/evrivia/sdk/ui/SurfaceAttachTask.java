/*
 * AsyncTask that calls setSurface with the stored surface on a background thread. It acts on the
 * first media player passed to execute; execute needs at least one player, and any extra players
 * are ignored.
 */
package ru.evrivia.sdk.ui;

import android.os.AsyncTask;
import android.view.Surface;

class SurfaceAttachTask extends AsyncTask<EvriviaMediaPlayer, Void, Void> {
    final VastPlayerView player;
    final Surface surface;


    SurfaceAttachTask(VastPlayerView player, Surface surface) {
        super();
        this.player = player;
        this.surface = surface;
    }

    @Override
    protected Void doInBackground(EvriviaMediaPlayer... mediaPlayers) {
        mediaPlayers[0].setSurface(this.surface);
        return null;
    }
}
