/*
 * Loads interstitials with EvriviaVideoAd against a StandInServer used as proxy, and follows the
 * outcome through listener, which logs each event name and keeps its Demand in last. setUp
 * initializes the SDK with site "sovsport", connects Wi-Fi and builds an activity; load starts the
 * server on a data folder and begins the load, and tearDown stops the server when a test started
 * one. Loads finish asynchronously, so each test waits for the first event before asserting.
 */
package ru.evrivia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.evrivia.sdk.events.AdListenerAdapter;
import ru.evrivia.sdk.events.EmptyAdListener;
import standin.StandInServer;
import testutil.Network;
import testutil.Wait;

/** Interstitial load: EvriviaVideoAd.loadAd against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class EvriviaVideoAdTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    /**
     * The Demand passed with the most recent event.
     */
    private Demand last;

    private final EmptyAdListener listener = new EmptyAdListener() {
        @Override public void onReady(Demand d) { record("ready", d); }
        @Override public void onNoFill(Demand d) { record("noFill", d); }
        // Adds the demand's error name, so tests can tell the reasons for notShow apart.
        @Override public void onNotShow(Demand d, String reason) { record("notShow " + d.getError(), d); }
        @Override public void onMediaLoading(Demand d, String reason) { record("mediaLoading", d); }
    };

    private void record(String event, Demand demand) {
        events.add(event);
        last = demand;
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // This site name comes back as site=sovsport in the ad request.
        Evrivia.initialize(app, "sovsport");
        Network.connectWifi(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private EvriviaVideoAd load(File data, String unit) throws Exception {
        // The listener's events go through the same activity that shows the ad.
        return load(data, unit, activity);
    }

    /** @param listenerActivity the activity the listener's events go through, null once collected */
    private EvriviaVideoAd load(File data, String unit, Activity listenerActivity) throws Exception {
        // Kept in the field so tearDown stops it.
        server = new StandInServer(data, 0).start().useAsProxy();
        EvriviaVideoAd ad = new EvriviaVideoAd(activity, unit,
                new AdListenerAdapter(listener, DemandSource.EVRIVIA_NETWORK, Format.INTERSTITIAL, unit, listenerActivity));
        // True only means the load started; its result arrives later through the listener.
        assertTrue(ad.loadAd());
        return ad;
    }

    /**
     * Writes the given body as the file served for adv.adserver.example /vast and returns the
     * temporary root to use as data folder.
     */
    private File answer(String vast) throws Exception {
        File host = tmp.newFolder("adv.adserver.example");
        Files.writeString(new File(host, "vast").toPath(), vast);
        return tmp.getRoot();
    }

    @Test
    public void loadsAdFromServerAndReportsReadyWithItsCost() throws Exception {
        // The activity the listener was given has been collected meanwhile: the events still come
        EvriviaVideoAd ad = load(new File("stubs/data"), "interstitial", null);
        Wait.until(() -> !events.isEmpty());

        assertEquals(List.of("ready"), events);
        assertEquals(DemandStatus.READY, last.getStatus());
        // 12.50 is the cost in the stub VAST document, reported both on the Demand and by the ad.
        assertEquals(new BigDecimal("12.50"), last.getCost());
        assertTrue(ad.isAdReady());
        assertEquals(new BigDecimal("12.50"), ad.getCost());
        List<String> requests = server.getRequests();
        // The request text is the failure message, so a mismatch shows what was sent.
        assertTrue(requests.get(0), requests.get(0).startsWith("GET adv.adserver.example /vast?unit=interstitial&site=sovsport&c=1&"));
        // After the VAST document, the ad fetches its media file.
        assertEquals("GET adv.adserver.example /media/sample.mp4 0", requests.get(1));
    }

    @Test
    public void adRequestGoesOverHttps() throws Exception {
        server = new StandInServer(new File("stubs/data"), 0).start().useAsProxy();
        // Plain http reaches no server here
        System.setProperty("http.proxyPort", "1");
        assertTrue(new EvriviaVideoAd(activity, "secure",
                new AdListenerAdapter(listener, DemandSource.EVRIVIA_NETWORK, Format.INTERSTITIAL, "secure", activity)).loadAd());
        Wait.until(() -> !events.isEmpty());
        // The request still reached the server with plain http cut off, so it went over https.
        assertTrue(server.getRequests().get(0).startsWith("GET adv.adserver.example /vast?unit=secure&"));
    }

    @Test
    public void noBannerReportsNoFillAndHoldsRequestsForRetryDelay() throws Exception {
        // The body "nobanner" is served in place of a VAST document.
        EvriviaVideoAd ad = load(answer("nobanner"), "nofill");
        Wait.until(() -> !events.isEmpty());

        assertEquals(List.of("noFill"), events);
        assertEquals(DemandStatus.NO_FILL, last.getStatus());
        assertFalse(ad.isAdReady());
        // A second load right after no fill is refused, and the single request shows nothing new
        // went out.
        assertFalse(ad.loadAd());
        assertEquals(1, server.getRequests().size());
    }

    @Test
    public void noNetworkOrBadResponseReportsNotShow() throws Exception {
        // Without an active network the ad never contacts the server.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        EvriviaVideoAd offline = load(answer("<VAST><Ad>"), "offline");
        Wait.until(() -> !events.isEmpty());
        assertEquals(List.of("notShow ERROR_NO_NETWORK"), events);
        assertEquals(0, server.getRequests().size());
        assertFalse(offline.isAdReady());

        events.clear();
        Network.connectWifi(activity);
        // The same ad loads again once Wi-Fi is back and now gets the malformed "<VAST><Ad>" body.
        assertTrue(offline.loadAd());
        Wait.until(() -> !events.isEmpty());
        assertEquals(List.of("notShow ERROR_BAD_RESPONSE"), events);
        assertFalse(offline.isAdReady());
        // A bad response leaves the Demand with no status.
        assertNull(last.getStatus());
    }
}
