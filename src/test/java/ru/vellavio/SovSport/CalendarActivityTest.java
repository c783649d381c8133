/*
 * Checks the match calendar screen against a local HTTP server set as proxy over the stub feed.
 * Tests open CalendarActivity from the main activity's menu or directly, wait for its list adapter
 * and compare rows. Some then stop the server, delete or rewrite the served feed, and restart the
 * activity to see what a failed or broken fetch leaves on screen. serveCopyOfFeed serves a
 * temporary copy so the feed can be changed, and restartAndFinishFetch waits on the AsyncTask pool
 * and the main looper so a fetch's result is delivered before the assertion. tearDown clears the
 * JVM-wide proxy properties so a following test does not inherit them.
 */
package ru.vellavio.SovSport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import standin.StandInServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {
    /**
     * The stub feed that serveCopyOfFeed copies, so tests change only the copy.
     */
    private static final File FEED = new File("stubs/data/www.newsfeed.example/feeds/live_for_mobile");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void showsFeedThenCacheWhileServerIsDown() throws Exception {
        server = new StandInServer(new File("stubs/data"), 0).start().useAsProxy();
        ActivityController<SovSportActivity> mainScreen = Robolectric.buildActivity(SovSportActivity.class).setup();
        SovSportActivity main = mainScreen.get();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The calendar is reached through the main screen's menu; the intent is read from the
        // activity's shadow.
        main.onOptionsItemSelected(menu.findItem(R.id.mni_calendar));
        Intent intent = shadowOf(main).getNextStartedActivity();
        mainScreen.destroy(); // its list's loaders would go on listening for channel updates
        ListView list = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get().findViewById(R.id.list);
        Wait.until(() -> list.getAdapter() != null);
        assertRows(list);

        server.stop();
        server = null;
        // The server is stopped, so these rows can only come from what the first fetch left
        // behind.
        ListView again = Robolectric.buildActivity(CalendarActivity.class).setup().get().findViewById(R.id.list);
        assertRows(again);
    }

    @Test
    public void failedFetchLeavesTheList() throws Exception {
        File feed = serveCopyOfFeed();
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.list);
        Wait.until(() -> list.getAdapter() != null);
        // Kept for an identity check: a failed fetch must leave this very adapter in place, not
        // install a new one.
        Object shown = list.getAdapter();

        feed.delete(); // 404
        restartAndFinishFetch(controller);
        assertSame(shown, list.getAdapter());

        server.stop(); // unreachable
        server = null;
        // This restart fails to connect, where the first one got a 404.
        restartAndFinishFetch(controller);
        assertSame(shown, list.getAdapter());
        // The no-items view stays hidden while the old rows are shown.
        assertEquals(View.GONE, controller.get().findViewById(R.id.noitems).getVisibility());
    }

    @Test
    public void noCacheOrBrokenFeedShowsNoItems() throws Exception {
        File feed = serveCopyOfFeed();
        // create() only, so no fetch has run yet and the list is empty with no-items showing.
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class).create();
        assertNoItems(controller.get());

        controller.start().resume();
        ListView list = controller.get().findViewById(R.id.list);
        Wait.until(() -> list.getAdapter() != null);
        // The feed now holds text that is not a calendar; the restart below fetches it again.
        Files.writeString(feed.toPath(), "not a calendar");
        controller.pause().stop().restart().start().resume();
        // A broken feed drops the adapter, unlike a failed fetch, which keeps the old rows.
        Wait.until(() -> list.getAdapter() == null);
        assertNoItems(controller.get());
    }

    @Test
    public void oneLineMatchHidesTeamsAndWhitespaceCollapses() throws Exception {
        server = new StandInServer(new File("stubs/data"), 0).start().useAsProxy();
        ListView list = Robolectric.buildActivity(CalendarActivity.class).setup().get().findViewById(R.id.list);
        Wait.until(() -> list.getAdapter() != null);
        // Row 4 of the stub feed is a one-line entry, so the team views are hidden and the
        // one-line view shown.
        View oneLine = list.getAdapter().getView(4, null, list);
        assertEquals(View.GONE, oneLine.findViewById(R.id.teams).getVisibility());
        assertEquals(View.VISIBLE, oneLine.findViewById(R.id.one_line).getVisibility());
        assertEquals("Динамо - СКА: матч перенесён", text(oneLine, R.id.one_line));

        // The one-line view is passed back as convertView, so the adapter must show the team views
        // again when it reuses it for a normal match.
        View match = list.getAdapter().getView(1, oneLine, list);
        assertEquals(View.VISIBLE, match.findViewById(R.id.teams).getVisibility());
        assertEquals(View.GONE, match.findViewById(R.id.one_line).getVisibility());
    }

    private File serveCopyOfFeed() throws Exception {
        File feed = new File(tmp.getRoot(), "www.newsfeed.example/feeds/live_for_mobile");
        feed.getParentFile().mkdirs();
        // Files.copy fails if the target exists; each test gets a fresh temporary folder, so this
        // runs once per test.
        Files.copy(FEED.toPath(), feed.toPath());
        // The server's root is the temporary folder, so deleting or rewriting the copy changes
        // what it serves.
        server = new StandInServer(tmp.getRoot(), 0).start().useAsProxy();
        return feed;
    }

    /** Stops and starts the activity, then waits until the fetch of onStart has been delivered. */
    private static void restartAndFinishFetch(ActivityController<CalendarActivity> controller) {
        // The fetch runs on AsyncTask's shared pool, whose completed-task count shows when a new
        // task has finished.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = executor.getCompletedTaskCount();
        controller.pause().stop().restart().start().resume();
        // Example: with done = 3 the wait ends once a fourth task has completed and none is still
        // running.
        Wait.until(() -> executor.getCompletedTaskCount() > done && executor.getActiveCount() == 0);
        // Runs the main-thread callbacks queued by the finished task, so the list reflects the
        // fetch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertRows(ListView list) {
        // Five rows in the stub feed; rows 0 and 3 carry section titles and row 1 is a match.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Футбол. Премьер-лига. 12-й тур", text(list.getAdapter().getView(0, null, list), R.id.title));
        View match = list.getAdapter().getView(1, null, list);
        assertEquals("17:00 Спартак 2:1 Зенит", text(match, R.id.time) + " " + text(match, R.id.left_team)
                + " " + text(match, R.id.score) + " " + text(match, R.id.right_team));
        assertEquals("Хоккей. КХЛ", text(list.getAdapter().getView(3, null, list), R.id.title));
    }

    private static void assertNoItems(CalendarActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noitems).getVisibility());
        assertNull(((ListView) activity.findViewById(R.id.list)).getAdapter());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
