package ru.evrivia.sdk.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.evrivia.sdk.Demand;
import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.SdkConstants;
import ru.evrivia.sdk.activity.FullScreenVideoActivity;
import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.EmptyAdListener;
import ru.evrivia.sdk.ui.VastPlayerView;
import ru.evrivia.sdk.vast.R;
import standin.StandInServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class NativeFormatsTest {
    private StandInServer server;
    private Activity activity;
    /**
     * Synchronized, so the listener's adds and the reads in waitFor share one lock.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final EmptyAdListener listener = new EmptyAdListener() {
        @Override
        public void onShown(Demand demand) {
            // Logs the demand's status at the time, so "shown COMPLETE" marks a finished playback.
            events.add("shown " + demand.getStatus());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("stubs/data"), 0).start().useAsProxy();
        // The host's part: media info for the cached sample (its VAST says 10 s)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Evrivia.initialize(activity, "native-test");
    }

    @After
    public void tearDown() {
        Evrivia.onDestroy(activity);
        server.stop();
    }

    /**
     * Advances the main looper's fake clock, running every task due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits with the main looper's clock running, so layout passes happen meanwhile. */
    private static void waitFor(BooleanSupplier done) {
        // Uses Wait's default timeout.
        Wait.until(() -> {
            idle(20);
            return done.getAsBoolean();
        });
    }

    /** How far the player gets in a second of the main looper's clock. */
    private static int played(VastPlayerView player) {
        int from = player.getCurrentVideoPosition();
        idle(1000);
        return player.getCurrentVideoPosition() - from;
    }

    @Test
    public void nativeViewPlaysWhileShownPausesWhenHiddenOrPausedAndReportsComplete() {
        // The view only loads once laid out and visible.
        EvriviaNativeView view = new EvriviaNativeView(activity, "native-view", listener);
        activity.setContentView(view);
        // As the publisher's activity does; the view loads on its first visible pass, then starts
        Evrivia.onResume(activity);
        waitFor(() -> view.player != null);
        assertTrue(played(view.player) > 0);

        view.setVisibility(View.GONE);
        // The short idle lets the visibility check run before playback is measured.
        idle(100);
        assertEquals(0, played(view.player));
        view.setVisibility(View.VISIBLE);
        idle(100);
        assertTrue(played(view.player) > 0);

        Evrivia.onPause(activity);
        // Pausing the activity stops playback with no idle needed.
        assertEquals(0, played(view.player));
        Evrivia.onResume(activity);
        // Ten seconds match the media's length, so playback runs to its end.
        idle(10000);
        waitFor(() -> events.contains("shown COMPLETE"));
    }

    @Test
    public void listAdapterAddsAnAdRowThatPlaysWhileVisible() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            rows.add("row " + i);
        }
        // A one-element array lets the listener below call the adapter before the assignment is
        // done.
        EvriviaNativeVideoAdAdapter[] adapter = new EvriviaNativeVideoAdAdapter[1];
        // The publisher's row layout: any layout with a LinearLayout, here one of the support library
        adapter[0] = new EvriviaNativeVideoAdAdapter(activity, new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows),
                new NativeVideoLayoutBinder(R.layout.notification_action, R.id.action_container), "native-list", 2,
                new EmptyAdListener() {
                    @Override
                    public void onReady(Demand demand) {
                        // Shows the ad as soon as it is ready, which sets adInProgress.
                        adapter[0].showAd();
                    }
                }, false, true);
        ListView list = new ListView(activity);
        list.setAdapter(adapter[0]);
        activity.setContentView(list);
        // 40 rows plus the ad row at position 2, so "row 2" moves to position 3.
        assertEquals(41, list.getCount());
        assertEquals("row 1", list.getItemAtPosition(1));
        assertEquals("row 2", list.getItemAtPosition(3));

        waitFor(() -> adapter[0].adInProgress);
        VastPlayerView player = adapter[0].container.player;
        assertTrue(played(player) > 0);
        // Scrolling far down moves the ad row off screen, which pauses it; scrolling back resumes
        // it.
        list.setSelection(35);
        idle(100);
        assertEquals(0, played(player));
        list.setSelection(0);
        idle(100);
        assertTrue(played(player) > 0);
    }

    @Test
    public void viewCountsAsVisibleFromHalfItsArea() {
        // With 50 of 100 rows on screen the view is reported at 50 percent; with 49 it is hidden.
        assertEquals("visible 50", check(50));
        assertEquals("hidden", check(49));
    }

    @Test
    public void trackerUntracksByViewIdAndOutlivesItsDecorView() {
        View view = new View(activity);
        view.setId(7);
        VisibilityTracker tracker = new VisibilityTracker(activity, 50);
        tracker.track(view);
        // Untracking goes by view id, here 7.
        tracker.untrack(7);
        assertTrue(tracker.trackedViews.isEmpty());
        // Its activity has been collected
        tracker.rootViewRef.clear();
        tracker.destroy();
        assertNull(tracker.preDrawListener);
    }

    /** One tracked 100x100 view of which only the top rows fit on screen. */
    private String check(int shownRows) {
        // The frame is shownRows pixels high around a 100 by 100 child, so shownRows is also the
        // visible percentage.
        FrameLayout frame = new FrameLayout(activity);
        View view = new View(activity);
        frame.addView(view, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(frame, new ViewGroup.LayoutParams(100, shownRows));
        String[] seen = new String[1];
        VisibilityTracker tracker = new VisibilityTracker(activity, 50);
        tracker.setListener((visible, hidden) -> seen[0] = visible.isEmpty() ? "hidden"
                : "visible " + ((VisibleViewInfo) visible.get(0)).getVisiblePercent());
        tracker.track(view);
        // Lets a pre-draw pass run so the tracker reports once.
        idle(100);
        tracker.destroy();
        return seen[0];
    }

    @Test
    public void adSessionOver300SecondsDropsTheCachedAdAndLoadsAnother() {
        EvriviaNativeView view = new EvriviaNativeView(activity, "native-stale", listener);
        // Loads before the view is attached, then starts a session and moves the clock 301 s, past
        // 300 s.
        view.loadAd();
        Wait.until(view::isAdReady);
        EvriviaCache.startAdSession("native-stale");
        idle(301000);
        long requests = server.getRequests().stream().filter(r -> r.contains("/vast")).count();

        activity.setContentView(view);
        // Attaching the stale view sends a new /vast request in place of playing the cached ad.
        waitFor(() -> server.getRequests().stream().filter(r -> r.contains("/vast")).count() > requests);
        assertNull(view.player);
    }

    @Test
    public void tapOnExpandableViewContinuesInFullScreenAtCurrentPosition() {
        // The extra true makes the view expandable.
        EvriviaNativeView view = new EvriviaNativeView(activity, "native-expand", listener, true);
        activity.setContentView(view);
        waitFor(() -> view.player != null);
        // Plays about three seconds, which the assertion below needs as a position past 2000 ms.
        idle(3000);
        int position = view.player.getCurrentVideoPosition();
        float x = view.player.getWidth() / 2f, y = view.player.getHeight() / 2f;
        // A down and an up 50 ms later at the player's centre form a tap.
        view.player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.player.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(position > 2000);
        // Full screen starts at the position reached inline.
        assertEquals(position, intent.getIntExtra(SdkConstants.EXTRA_PLAYER_POSITION, -1));
    }
}
