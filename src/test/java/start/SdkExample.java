/*
 * Runs one interstitial ad through the SDK under Robolectric, then prints each step's result, the
 * listener's callbacks and the requests the local server recorded. First the local server is
 * started and set as this JVM's HTTP and HTTPS proxy, and the host gets a Wi-Fi connection and
 * media info. Then the SDK is initialized and the ad is built, loaded, shown and played in the
 * activity that showAd asks to start. The main looper's clock does not move on its own here, so
 * Wait.advanceClock moves it forward until the ad is ready and, later, until a callback sets done.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.DemandSource;
import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.EvriviaVideoAd;
import ru.evrivia.sdk.Format;
import ru.evrivia.sdk.activity.FullScreenVideoActivity;
import ru.evrivia.sdk.events.AdListenerAdapter;
import ru.evrivia.sdk.events.EmptyAdListener;
import standin.StandInServer;
import testutil.Network;
import testutil.Wait;

/**
 * The SDK's example, not a test: an app's use of the interstitial, with Robolectric as the host.
 * Initializes the SDK, loads an ad from the stand-in ad server, shows it to its end and prints the
 * listener's callbacks and the requests the stand-in saw.
 * Run: mvn -B test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Written by the listener's callbacks and read by the second advanceClock condition. Playback
     * stops waiting at the first of onShown, onClosed or onNotShow.
     */
    private volatile boolean done;

    @Test
    public void interstitial() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data"), 0).start().useAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: a Wi-Fi connection, and media info for Robolectric's MediaPlayer
        Network.connectWifi(app);
        // Every data source reports a 10000 ms duration with no preparation delay. Preparing the
        // video therefore ends at once, and playback lasts 10 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The ad starts its player from this plain Activity. Robolectric records that start as an
        // intent instead of launching the activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Evrivia.initialize(app, "sovsport");
        EvriviaAdListener listener = new EvriviaAdListener();
        EvriviaVideoAd ad = new EvriviaVideoAd(activity, "interstitial",
                new AdListenerAdapter(listener, DemandSource.EVRIVIA_NETWORK, Format.INTERSTITIAL, "interstitial", activity));
        System.out.println("loadAd: " + ad.loadAd());
        // This allows at most 200 steps of 100 ms of looper time, each followed by a 30 ms real
        // sleep. That is about 6 s of real waiting before the readiness check below, which may
        // still print false.
        Wait.advanceClock(20000, ad::isAdReady);
        System.out.println("isAdReady: " + ad.isAdReady() + ", cost: " + ad.getCost());

        System.out.println("showAd: " + ad.showAd());
        // This is null when showAd started nothing, for example when no ad was ready. Then both
        // the player and the second wait are skipped.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent != null) {
            // The intent showAd started is used to build and create the player activity by hand.
            FullScreenVideoActivity player = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup().get();
            // This allows up to 300 steps of looper time, or less if a callback sets done first.
            Wait.advanceClock(30000, () -> done);
            System.out.println("player finished: " + player.isFinishing());
        }
        System.out.println("Requests the stand-in saw:");
        // getRequests returns a copy, taken under the list's lock, so the loop cannot clash with
        // server threads still adding entries.
        for (String request : server.getRequests()) {
            System.out.println("  " + request);
        }
        server.stop();
    }

    /**
     * Each callback that the example reports is printed through print. Callbacks that this class
     * does not override keep the empty behaviour of EmptyAdListener.
     */
    private class EvriviaAdListener extends EmptyAdListener {
        @Override public void onReady(Demand d) { print("onReady", d, null); }
        @Override public void onShown(Demand d) { print("onShown", d, null); done = true; }
        @Override public void onClosed(Demand d) { print("onClosed", d, null); done = true; }
        @Override public void onNoFill(Demand d) { print("onNoFill", d, null); }
        @Override public void onNotShow(Demand d, String reason) { print("onNotShow", d, reason); done = true; }
        @Override public void onMediaLoading(Demand d, String reason) { print("onMediaLoading", d, reason); }
        @Override public void onPostponed(Demand d) { print("onPostponed", d, null); }

        private void print(String callback, Demand d, String reason) {
            // The error is added only when it is non-null, and the reason only when one is passed.
            // For example, onReady prints just the status and the cost.
            System.out.println("callback " + callback + ": status " + d.getStatus() + ", cost " + d.getCost()
                    + (d.getError() != null ? ", error " + d.getError() : "") + (reason != null ? ", " + reason : ""));
        }
    }
}
