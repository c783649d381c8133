package com.oblatix.news.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.adsdk.banner.CMAdView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by each test before anything else; stop() reads it after every test.
     */
    private MainScreen screen;

    @After
    public void stop() {
        // Pauses, stops and destroys the activity, then stops the server, so no loader or proxy
        // outlives the test.
        screen.stop();
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void channelTagsFilterAndKeepScrollPerTag() throws Exception {
        screen = new MainScreen(new File("stubs/data"));
        screen.chooseInSidebar("Top news");
        // Top news rows are grouped under date headers, with one "AD" row after the first article.
        screen.waitRows("D Tuesday, 16 December 2025", "A Spartak beat Zenit 2:1 in the derby", "AD",
                "A CSKA sign a Brazilian midfielder", "D Monday, 15 December 2025", "A «Dynamo» name a new head coach");
        // A leading star marks the checked radio button, so Football is the tag selected on entry.
        assertEquals(Arrays.asList("*Football", "Hockey", "Tennis", "Transfers"), screen.tags());
        // Puts row 3 at the top, shifted 10 px up; the list applies this on a later layout pass,
        // hence the wait below.
        screen.list().setSelectionFromTop(3, -10);
        MainScreen.waitFor(() -> screen.list().getFirstVisiblePosition() == 3);

        screen.checkTag("Tennis");
        // Read without waiting: switching the tag refilters the rows at once.
        assertEquals(Arrays.asList("D Monday, 15 December 2025", "AD", "A Medvedev reaches the final in Dubai"), screen.rows());
        MainScreen.waitFor(() -> screen.list().getChildCount() > 0);
        // A tag seen for the first time starts at the top.
        assertEquals(0, screen.list().getFirstVisiblePosition());

        screen.checkTag("Football");
        // Back on Football, both the position and the -10 px offset come back, so the scroll is
        // kept per tag.
        MainScreen.waitFor(() -> screen.list().getFirstVisiblePosition() == 3);
        assertEquals(-10, screen.list().getChildAt(0).getTop());
        assertEquals("Football", screen.fragment().getCurrentFilterCategory());
    }

    @Test
    public void titleFooterAndArticleRowsOpenWhatTheyShow() throws Exception {
        screen = new MainScreen(new File("stubs/data"));
        screen.waitRows(MainScreen.MAIN);
        // Row 1 of MAIN is an article; clicking it starts an ACTION_VIEW intent for that article's
        // URL.
        screen.click(1);
        Intent view = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.newsfeed.example/articles/news-1.html", view.getDataString());

        // A group whose children match second_level_as_tags: one list, tagged by child position.
        screen.click(6);
        // Row 6 of MAIN is the "T Football" title row, whose click opens that group as one list.
        screen.waitRows("D Tuesday, 16 December 2025", "A Matchday 18: all the goals", "AD",
                "A Lokomotiv held at home by Rostov", "D Monday, 15 December 2025", "A Krasnodar top the table at the winter break");
        assertEquals("Football", screen.activity().getTitle().toString());
        // The group's children become the tags, and the first one is checked.
        assertEquals(Arrays.asList("*Russia", "Europe"), screen.tags());
        screen.checkTag("Europe");
        assertEquals(Arrays.asList("D Tuesday, 16 December 2025", "A Champions League draw: Zenit face Porto", "AD",
                "D Monday, 15 December 2025", "A Europa League: three clubs through to the knockouts"), screen.rows());

        screen.chooseInSidebar("Main");
        screen.waitRows(MainScreen.MAIN);
        // Row 11 of MAIN is the "F Hockey" footer, which opens the hockey channel itself.
        screen.click(11);
        screen.waitRows("D Tuesday, 16 December 2025", "A KHL All-Star rosters announced", "AD",
                "A CSKA win the shootout against Metallurg", "D Monday, 15 December 2025", "A Traktor trade their captain to Avangard");
        assertEquals("hockey", screen.fragment().getChannel().getId());

        // Any other group: its children's previews.
        screen.chooseInSidebar("Other sports");
        // Each child gets a title row, its previews and a footer row; an "AD" row can fall among
        // them.
        screen.waitRows("T Tennis", "A Rublev starts the season in Brisbane", "A Andreeva climbs to a career-high ranking",
                "F Tennis", "T Basketball", "A UNICS win the VTB United League derby", "AD",
                "A Zenit basketball sign a new point guard", "F Basketball", "T Biathlon", "A Loginov wins the sprint in Tyumen",
                "A Women's relay: Tyumen region take gold", "F Biathlon");
    }

    @Test
    public void rowsShowThumbnailsAdsAndBanner() throws Exception {
        screen = new MainScreen(new File("stubs/data"));
        screen.waitRows(MainScreen.MAIN);
        ViewGroup banner = screen.activity().findViewById(R.id.bannerContainer);
        // The banner container's first child is the CMAdView banner.
        assertTrue(banner.getChildAt(0) instanceof CMAdView);

        // Row 5 of MAIN is the "AD" row; it shows the placeholder native ad's title and publisher
        // but no date or banner strip.
        View ad = screen.row(5);
        assertEquals("A placeholder native ad", ((TextView) ad.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Placeholder ad", ((TextView) ad.findViewById(R.id.txt_publisher)).getText().toString());
        assertEquals(View.GONE, ad.findViewById(R.id.txt_date).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.apricot_banner).getVisibility());
        // Row 4 is the "F Top news" footer, which does show the banner strip.
        assertEquals(View.VISIBLE, screen.row(4).findViewById(R.id.apricot_banner).getVisibility());

        View withImage = screen.row(1);
        assertEquals(View.VISIBLE, withImage.findViewById(R.id.pnl_preview).getVisibility());
        ImageView image = withImage.findViewById(R.id.img_preview);
        // The preview image loads asynchronously, so the wait lasts until the 96 px wide bitmap is
        // set.
        MainScreen.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96);
        // hide_preview_if_none: an article without an image shows no preview panel.
        assertEquals(View.GONE, screen.row(2).findViewById(R.id.pnl_preview).getVisibility());
    }

    @Test
    public void noItemsShowsWhileTheListHasNoArticles() throws Exception {
        // An empty temporary folder as data root: the server has no feeds to serve yet.
        screen = new MainScreen(tmp.getRoot());
        View noItems = screen.activity().findViewById(R.id.noitems);
        // Only the group's title row (a group counts as loaded), no article.
        MainScreen.waitFor(() -> screen.rows().equals(Arrays.asList("AD", "T Football")));
        assertEquals(View.VISIBLE, noItems.getVisibility());

        File feeds = new File(tmp.getRoot(), "www.newsfeed.example/feeds");
        feeds.mkdirs();
        // Copies the stub hockey feed into the served folder, so only Hockey can load from now on.
        Files.copy(new File("stubs/data/www.newsfeed.example/feeds/hockey.xml").toPath(), new File(feeds, "hockey.xml").toPath());
        screen.chooseInSidebar("Hockey");
        MainScreen.waitFor(() -> screen.rows().contains("A KHL All-Star rosters announced"));
        // One loaded article is enough to hide the empty view.
        assertEquals(View.GONE, noItems.getVisibility());

        screen.chooseInSidebar("Top news"); // not served: not loaded
        MainScreen.waitFor(() -> screen.rows().isEmpty() && noItems.getVisibility() == View.VISIBLE);
    }
}
