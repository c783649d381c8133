/*
 * Exercises the main news screen through the MainScreen helper, which each test creates over the
 * stub data and stops afterwards. Tests read the sidebar and the list rows, pick sections and
 * tags, open the about screen from the options menu, and recreate the activity. The recreation
 * test checks that section, channel, checked tag and scroll position survive both a recreation and
 * a reload of unchanged data. Rows are compared as the short strings that rows() and waitRows use,
 * each beginning with a code.
 */
package ru.vellavio.SovSport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.news.api.Repository;
import com.oblatix.news.core.AboutActivity;
import com.oblatix.news.core.ArticleListFragment;
import com.oblatix.news.core.MainScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SovSportActivityTest {
    private MainScreen screen;

    @Before
    public void start() throws Exception {
        // A fresh helper per test, so no section, tag or scroll position carries over between
        // tests.
        screen = new MainScreen(new File("stubs/data"));
    }

    @After
    public void stop() {
        screen.stop();
    }

    @Test
    public void startShowsSidebarAndFirstSection() {
        ListView sidebar = screen.activity().findViewById(R.id.list_sidebar);
        List<String> entries = new ArrayList<>();
        // Items are trimmed before comparison, so padding in the sidebar labels does not matter.
        for (int i = 0; i < sidebar.getCount(); i++) entries.add(sidebar.getItemAtPosition(i).toString().trim());
        assertEquals(Arrays.asList("Main", "Top news", "Football", "Hockey", "More sports", "Other sports", "Interviews"), entries);

        screen.waitRows(MainScreen.MAIN);
        assertEquals("Main", screen.activity().getTitle().toString());
        assertEquals(View.GONE, screen.activity().findViewById(R.id.noitems).getVisibility());
    }

    @Test
    public void sidebarChoosesSection() {
        screen.chooseInSidebar("More sports");
        screen.waitRows("T Other sports", "T Interviews", "AD", "A \"We can win the league\": an interview with the Zenit coach",
                "A A goalkeeper on the KHL season", "F Interviews");
        assertEquals("More sports", screen.activity().getTitle().toString());
        // The More sports section has the id more and no channel.
        assertEquals("more", screen.fragment().getSection().getId());
        assertNull(screen.fragment().getChannel());
    }

    @Test
    public void menuOpensAboutWithLinksThatATapCloses() {
        Menu menu = new RoboMenu(screen.activity());
        screen.activity().onCreateOptionsMenu(menu);
        screen.activity().onOptionsItemSelected(menu.findItem(R.id.mni_about));
        Intent intent = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        TextView text = about.findViewById(R.id.txt_about);
        assertTrue(text.getText().toString().contains("SovSport"));
        // Reads the link spans of the about text; the first must point at the news site, and
        // LinkMovementMethod makes the links respond to taps.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("http://www.newsfeed.example/", links[0].getURL());
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // A tap anywhere on the wrapper closes the about screen.
        about.findViewById(R.id.pnlWrapper).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void recreationKeepsSectionChannelTagAndScroll() {
        // A row below the ad row stays first, through a recreation and a reload of unchanged data
        screen.waitRows(MainScreen.MAIN);
        // The 300 dp high screen makes the list scroll; row 7 is placed with its top 10 px above
        // the list's top edge.
        screen.list().setSelectionFromTop(7, -10);
        MainScreen.waitFor(() -> screen.list().getFirstVisiblePosition() == 7);
        screen.controller.recreate();
        screen.waitRows(MainScreen.MAIN);
        assertEquals(7, screen.list().getFirstVisiblePosition());
        // Both the first visible row and its -10 px offset must survive recreation.
        assertEquals(-10, screen.list().getChildAt(0).getTop());
        // Counting requests first lets the wait below tell when the forced refresh has reached the
        // server.
        int fetched = screen.server.getRequests().size();
        Repository.getInstance(screen.activity()).askUpdateChannelFaster("news");
        MainScreen.waitFor(() -> screen.server.getRequests().size() > fetched);
        screen.waitRows(MainScreen.MAIN);
        assertEquals(7, screen.list().getFirstVisiblePosition());
        // A reload of unchanged data must not reset the scroll either.
        assertEquals(-10, screen.list().getChildAt(0).getTop());

        screen.chooseInSidebar("Top news");
        screen.waitRows("D Tuesday, 16 December 2025", "A Spartak beat Zenit 2:1 in the derby", "AD",
                "A CSKA sign a Brazilian midfielder", "D Monday, 15 December 2025", "A «Dynamo» name a new head coach");
        // Checking the Hockey tag narrows the Top news rows to the ones listed below.
        screen.checkTag("Hockey");
        assertEquals(Arrays.asList("D Tuesday, 16 December 2025", "A SKA extend their winning run to seven games", "AD",
                "D Monday, 15 December 2025", "A Ak Bars goalkeeper out for a month"), screen.rows());
        screen.list().setSelectionFromTop(1, -10);
        MainScreen.waitFor(() -> screen.list().getFirstVisiblePosition() == 1);

        screen.controller.recreate();
        // Taken after recreate, so the checks read the new fragment's restored state.
        ArticleListFragment fragment = screen.fragment();
        screen.waitRows("D Tuesday, 16 December 2025", "A SKA extend their winning run to seven games", "AD",
                "D Monday, 15 December 2025", "A Ak Bars goalkeeper out for a month");
        assertEquals("main", fragment.getSection().getId());
        assertEquals("news", fragment.getChannel().getId());
        // The star marks the checked tag in tags(), so Hockey stays selected through recreation.
        assertEquals(Arrays.asList("Football", "*Hockey", "Tennis", "Transfers"), screen.tags());
        assertEquals("Top news", screen.activity().getTitle().toString());
        assertEquals(1, screen.list().getFirstVisiblePosition());
        assertEquals(-10, screen.list().getChildAt(0).getTop());
    }
}
