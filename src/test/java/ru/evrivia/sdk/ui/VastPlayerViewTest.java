/*
 * Runs an interstitial video ad from load to end inside Robolectric. show starts one local HTTP
 * server per test as the proxy over a folder of ad data. It loads the ad with a listener that
 * records each callback as a string in events, tells ShadowMediaPlayer how long the cached clip
 * plays, and builds FullScreenVideoActivity from the intent that showAd started. Tests then check
 * the recorded callbacks, whether the activity is finishing, the player's fields and, through
 * tracked, the tracking paths the server logged. A test that shows twice calls destroy in between,
 * because show replaces controller without destroying the old activity.
 */
package ru.evrivia.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.DemandSource;
import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.EvriviaVideoAd;
import ru.evrivia.sdk.Format;
import ru.evrivia.sdk.activity.FullScreenVideoActivity;
import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.AdListenerAdapter;
import ru.evrivia.sdk.events.EmptyAdListener;
import standin.StandInServer;
import testutil.Network;
import testutil.Wait;

/** Interstitial show: EvriviaVideoAd.showAd, FullScreenVideoActivity and its VastPlayerView. */
@RunWith(RobolectricTestRunner.class)
public class VastPlayerViewTest {
    /**
     * Holds the edited copies of the ad data that data() writes; JUnit removes the folder after
     * each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The first show of a test starts it and later shows reuse it, so every show in a test is
     * served from the same folder; tearDown stops it.
     */
    private StandInServer server;
    private Activity host;
    private ActivityController<FullScreenVideoActivity> controller;
    /**
     * Filled by listener and cleared by show, so once show returns it holds only what happened
     * after playback began.
     */
    private final List<String> events = new ArrayList<>();

    private final EmptyAdListener listener = new EmptyAdListener() {
        @Override public void onReady(Demand d) { events.add("ready"); }
        // Adds the demand's status so a test can tell a completed show, recorded as "shown
        // COMPLETE", from other outcomes.
        @Override public void onShown(Demand d) { events.add("shown " + d.getStatus()); }
        @Override public void onClosed(Demand d) { events.add("closed"); }
        // Records the demand's error rather than the reason string, as in "notShow
        // ERROR_VIDEO_PLAYBACK".
        @Override public void onNotShow(Demand d, String reason) { events.add("notShow " + d.getError()); }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Evrivia.initialize(app, "sovsport");
        Network.connectWifi(app);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        destroy();
        if (server != null) server.stop();
    }

    private void destroy() {
        // Drops the player's lifecycle listener and the activity's uncaught error handler
        if (controller != null) controller.destroy();
        controller = null;
    }

    /** Loads the ad from the stand-in and shows it as an app would; returns the player. */
    private VastPlayerView show(File data, MediaInfo media) throws Exception {
        // Only the first call's folder counts; a second show in the same test reuses the running
        // server whatever data is passed.
        if (server == null) server = new StandInServer(data, 0).start().useAsProxy();
        events.clear();
        EvriviaVideoAd ad = new EvriviaVideoAd(host, "interstitial",
                new AdListenerAdapter(listener, DemandSource.EVRIVIA_NETWORK, Format.INTERSTITIAL, "interstitial", host));
        // loadAd must accept the request; the result arrives later through onReady.
        assertTrue(ad.loadAd());
        Wait.until(() -> events.contains("ready"));
        // Cleared again so the "ready" from loading does not appear in what the test compares
        // after the show.
        events.clear();
        // The host's part: Robolectric's MediaPlayer plays what it is told the cached file holds
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EvriviaCache.getMediaFile("sample-1001").getAbsolutePath()), media);

        assertTrue(ad.showAd());
        // showAd does not build the player activity here; the host's shadow only records the
        // intent, and the activity is built from it below.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        // As on a device the intent crosses processes: the model arrives without its selected media file
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        controller = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup();
        // The player is the first child of the first view inside the content frame; a layout
        // change there breaks this cast.
        ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        VastPlayerView player = (VastPlayerView) root.getChildAt(0);
        // Returns only once the media player is prepared and playing, so every test starts from
        // running playback.
        Wait.until(() -> playing(player));
        return player;
    }

    private static boolean playing(VastPlayerView player) {
        // All three checks are needed: mediaPlayer is null until the player creates it, and
        // isPlaying is only asked once it is prepared.
        return player.mediaPlayer != null && player.mediaPlayer.isPrepared() && player.mediaPlayer.isPlaying();
    }

    /** Paths of the tracking requests the stand-in saw, once it has seen the last one expected. */
    private List<String> tracked(String last) {
        // Blocks until a request containing last has arrived, so tracking sent just before the
        // assertion is not missed.
        Wait.until(() -> server.getRequests().stream().anyMatch(r -> r.contains(last)));
        // Each logged request reads as fields separated by spaces, as in "POST
        // adv.adserver.example /form 31", so index 2 is the path; only paths containing /track/
        // are kept, in arrival order.
        return server.getRequests().stream().filter(r -> r.contains("/track/"))
                .map(r -> r.split(" ")[2]).collect(Collectors.toList());
    }

    private File data(String... replacements) throws Exception {
        // The folder is named after the ad host, and the returned root holds it as the stub data
        // directory holds its host folders.
        File host = tmp.newFolder("adv.adserver.example");
        File stubs = new File("stubs/data/adv.adserver.example");
        String vast = Files.readString(new File(stubs, "vast").toPath());
        // Replacements come in pairs of old and new text, applied in order to the whole VAST
        // document; an odd count makes the last replacements[i + 1] run past the array.
        for (int i = 0; i < replacements.length; i += 2) vast = vast.replace(replacements[i], replacements[i + 1]);
        Files.writeString(new File(host, "vast").toPath(), vast);
        new File(host, "media").mkdir();
        Files.copy(new File(stubs, "media/sample.mp4").toPath(), new File(host, "media/sample.mp4").toPath());
        return tmp.getRoot();
    }

    /**
     * Depth-first search from view for the first TextView whose text equals text exactly; returns
     * null when none matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void showAdPlaysTheMediaToItsEndTrackingItAndReportsShown() throws Exception {
        // A 10000 ms clip; the clock is advanced up to 11000 ms below, past its end.
        VastPlayerView player = show(new File("stubs/data"), new MediaInfo(10000, 0));
        assertEquals(View.INVISIBLE, player.closeButton.getVisibility());

        Wait.advanceClock(11000, () -> events.contains("shown COMPLETE"));

        // Exactly one callback: reaching the end reports shown with status COMPLETE, and no closed
        // follows.
        assertEquals(List.of("shown COMPLETE"), events);
        assertTrue(controller.get().isFinishing());
        assertTrue(player.isCompleted());
        // The quartile beacons arrive in order between start and complete, six tracking paths in
        // all.
        assertEquals(List.of("/track/impression", "/track/start", "/track/firstQuartile", "/track/midpoint",
                "/track/thirdQuartile", "/track/complete"), tracked("/track/complete"));
    }

    @Test
    public void timeLeftCountsDownAndCloseAfterSkipTimeReportsClosed() throws Exception {
        // Each 00:00:05 in the served VAST becomes 00:00:01 before the wait for the close button.
        VastPlayerView player = show(data("00:00:05", "00:00:01"), new MediaInfo(10000, 0));
        // The label shows the time left as minutes and seconds: 10000 ms left gives 0:10, and a
        // second later 0:09.
        assertEquals("Осталось 0:10", player.timeLeftLabel.getText().toString());
        assertEquals(View.INVISIBLE, player.closeButton.getVisibility());

        Wait.until(() -> player.timeLeftLabel.getText().toString().equals("Осталось 0:09"));
        Wait.until(() -> player.closeButton.getVisibility() == View.VISIBLE);
        player.closeButton.performClick();
        Wait.until(() -> events.contains("closed"));

        assertTrue(controller.get().isFinishing());
        // Closing early sends close right after impression and start, with no quartile between
        // them.
        assertEquals(List.of("/track/impression", "/track/start", "/track/close"), tracked("/track/close"));
    }

    @Test
    public void mediaErrorOrHangReportsNotShow() throws Exception {
        MediaInfo failing = new MediaInfo(10000, 0);
        // The shadow player raises an error two seconds into the clip, within the 3000 ms advanced
        // below.
        failing.scheduleErrorAtOffset(2000, 1, 0);
        File data = data();
        show(data, failing);
        Wait.advanceClock(3000, () -> !events.isEmpty());
        assertEquals(List.of("notShow ERROR_VIDEO_PLAYBACK"), events);
        assertTrue(controller.get().isFinishing());
        // tracked returns only after /track/error has been requested, so this confirms the error
        // beacon reached the server.
        assertTrue(tracked("/track/error").contains("/track/error"));
        // Ends the failed activity before a second show on the same server and data.
        destroy();

        MediaInfo hanging = new MediaInfo(10000, 0);
        // Playback stalls at 1 s while the clock runs on
        hanging.scheduleBufferUnderrunAtOffset(1000, 100000);
        VastPlayerView player = show(data, hanging);
        // A full window that went back (a seek) and holds a sample below its newest slides on too
        LinkedList<Integer> window = new LinkedList<>(List.of(4000, 500, 1000, 1500, 2000, 2500, 3000, 3500, 400, 3900));
        // Runs one check of the hang task by hand on a prepared window of ten position samples.
        new VideoHangTimerTask(player, window).run();
        // The oldest sample, 4000, has been dropped, so 500 now leads.
        assertEquals(Integer.valueOf(500), window.getFirst());
        Wait.advanceClock(100000, () -> !events.isEmpty());
        assertEquals(List.of("notShow ERROR_VIDEO_PLAYBACK"), events);
        assertTrue(controller.get().isFinishing());
        // A hang leaves the player completed even though the clip never reached its end.
        assertTrue(player.isCompleted());
    }

    @Test
    public void clickCallAndFormActionsOpenTheirTargetAndEndTheAd() throws Exception {
        File data = data();
        VastPlayerView player = show(data, new MediaInfo(10000, 0));
        // A tap on the video is a click-through
        ((ViewGroup) player).getChildAt(0).performClick();
        Intent landing = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("http://adv.adserver.example/landing", landing.getDataString());
        assertTrue(controller.get().isFinishing());
        // Waits for the click beacon's request, then checks that impression and click are among
        // the tracking paths.
        assertTrue(tracked("/track/action").containsAll(List.of("/track/impression", "/track/click")));
        destroy();

        player = show(data, new MediaInfo(10000, 0));
        VastPlayerView calling = player;
        // The call button appears some time into playback, so the test waits for it rather than
        // looking it up at once.
        Wait.until(() -> find(calling, "Позвонить") != null);
        find(player, "Позвонить").performClick();
        assertEquals("tel:+70001234567", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertTrue(controller.get().isFinishing());
        destroy();

        player = show(data, new MediaInfo(10000, 0));
        VastPlayerView form = player;
        Wait.until(() -> find(form, "Оставить заявку") != null);
        find(player, "Оставить заявку").performClick();
        // The lead form opens over the paused video
        assertFalse(playing(player));
        assertEquals("http://adv.adserver.example/form.html", shadowOf(player.formWebView).getLastLoadedUrl());
        // Opening the form pauses the ad but keeps its activity open until the form is sent.
        assertFalse(controller.get().isFinishing());
        // The form page's send link
        shadowOf(player.formWebView).getWebViewClient().shouldOverrideUrlLoading(player.formWebView,
                "http://ads.vendor.example/form?name=sample");
        assertTrue(controller.get().isFinishing());
        // Only the wait inside tracked matters here: it blocks until the vendor host's form
        // request has arrived, and the list it returns is never null.
        assertNotNull(tracked("ads.vendor.example /form?name=sample"));
        // The form action is tracked as an expand.
        assertTrue(tracked("/track/action").contains("/track/expand"));
    }

    @Test
    public void pausesAndResumesWithTheActivity() throws Exception {
        // Saved so the JVM-wide handler can be put back at the end whatever the player did with
        // it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler hostHandler = (thread, error) -> { };
        // Installed before show so the test can see whether the player's activity restores it when
        // destroyed.
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
        VastPlayerView player = show(new File("stubs/data"), new MediaInfo(10000, 0));
        // The condition never holds, so nothing here ends the two-second advance early.
        Wait.advanceClock(2000, () -> false);

        controller.pause().stop();
        assertFalse(playing(player));
        // Position taken while stopped; a further second of clock must not move it.
        int position = player.getCurrentVideoPosition();
        Wait.advanceClock(1000, () -> false);
        assertEquals(position, player.getCurrentVideoPosition());

        controller.restart().resume();
        assertTrue(playing(player));
        Wait.advanceClock(1000, () -> false);
        // After resume, one more second of clock moves playback past the stopped position.
        assertTrue(player.getCurrentVideoPosition() > position);
        List<String> tracked = tracked("/track/resume");
        // Pause must come before resume; the next line checks pause is present, since indexOf
        // gives -1 for a missing path and -1 would pass this comparison.
        assertTrue(tracked.indexOf("/track/pause") < tracked.indexOf("/track/resume"));
        assertTrue(tracked.contains("/track/pause"));

        // The app's own uncaught exception handler is back once the player activity is gone
        destroy();
        assertSame(hostHandler, Thread.getDefaultUncaughtExceptionHandler());
        // Restores the handler from before the test so later tests in the same JVM are not
        // affected.
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void linkButtonBordersDrawInTheirColorWidthAndSide() {
        BorderedTextView button = new BorderedTextView(host);
        // Before any borders are set, the top edge at (50, 1) draws white.
        assertEquals(Color.WHITE, draw(button).getPixel(50, 1));
        button.setBorders(new BorderStyle[]{new BorderStyle(Color.RED, 6, BorderedTextView.BORDER_LEFT)});
        Bitmap bitmap = draw(button);
        // A 6 px red left border covers x = 1 at mid-height.
        assertEquals(Color.RED, bitmap.getPixel(1, 20));
        // After setBorders with only a left border, the top edge at (50, 1) is transparent.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 1));
    }

    private static Bitmap draw(View view) {
        // An exact 100 × 40 px measure and layout fixes the pixel coordinates the border test
        // reads.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 40);
        Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
