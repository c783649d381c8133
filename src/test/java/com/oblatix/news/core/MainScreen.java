package com.oblatix.news.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.vellavio.SovSport.SovSportActivity;
import standin.StandInServer;
import testutil.Wait;

/** Test helper: SovSportActivity as the manifest starts it, on the stand-in server's data. */
public class MainScreen {
    /** The rows of the first section, Main, on the sample data. */
    public static final String[] MAIN = {"T Top news", "A Spartak beat Zenit 2:1 in the derby",
            "A CSKA sign a Brazilian midfielder", "A SKA extend their winning run to seven games", "F Top news", "AD",
            "T Football", "T Hockey", "A KHL All-Star rosters announced", "A CSKA win the shootout against Metallurg",
            "A Traktor trade their captain to Avangard", "F Hockey"};
    public final StandInServer server;
    public final ActivityController<SovSportActivity> controller;

    public MainScreen(File data) throws IOException {
        server = new StandInServer(data, 0).start().useAsProxy();
        // As on a phone that is used by touch (lists then restore their scroll as a user sees it)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(SovSportActivity.class).setup();
    }

    public SovSportActivity activity() {
        return controller.get();
    }

    public ArticleListFragment fragment() {
        return (ArticleListFragment) activity().getSupportFragmentManager().findFragmentById(R.id.fragment_list);
    }

    public ListView list() {
        return activity().findViewById(android.R.id.list);
    }

    /** Idles the main looper with its clock moving on (the loader throttles reloads) until done. */
    public static void waitFor(BooleanSupplier done) {
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        }, 60000);
    }

    /** The list's items: "T channel", "A article", "D date", "F channel" (footer), "AD". */
    public List<String> rows() {
        ListAdapter a = list().getAdapter();
        List<String> res = new ArrayList<>();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof ArticleListFragment.ChannelTitleItem) res.add("T " + ((ArticleListFragment.ChannelTitleItem) item).channel.getTitle());
            else if (item instanceof ArticleListFragment.ChannelFooterItem) res.add("F " + ((ArticleListFragment.ChannelFooterItem) item).channel.getTitle());
            else if (item instanceof ArticleListFragment.DateTitleItem) res.add("D " + ((ArticleListFragment.DateTitleItem) item).title);
            else if (item instanceof ArticleListFragment.ArticleItem) res.add("A " + Html.fromHtml(((ArticleListFragment.ArticleItem) item).article.getTitle()));
            else res.add("AD");
        }
        return res;
    }

    /** Waits for these rows, then lets pending reloads finish and checks them again. */
    public void waitRows(String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            waitFor(() -> want.equals(rows()));
        } catch (AssertionError e) {
            assertEquals(want, rows());
        }
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(want, rows());
    }

    public void chooseInSidebar(String title) {
        ListView sidebar = activity().findViewById(R.id.list_sidebar);
        for (int i = 0; i < sidebar.getCount(); i++) {
            if (sidebar.getItemAtPosition(i).toString().trim().equals(title)) sidebar.performItemClick(null, i, i);
        }
    }

    /** The row's view as the adapter makes it for this position. */
    public View row(int pos) {
        return list().getAdapter().getView(pos, null, list());
    }

    public void click(int pos) {
        list().performItemClick(row(pos), pos, list().getAdapter().getItemId(pos));
    }

    public List<String> tags() {
        RadioGroup group = activity().findViewById(R.id.radiogroup_tags);
        List<String> res = new ArrayList<>();
        for (int i = 0; group.getVisibility() == View.VISIBLE && i < group.getChildCount(); i++) {
            RadioButton b = (RadioButton) group.getChildAt(i);
            res.add((b.isChecked() ? "*" : "") + b.getText());
        }
        return res;
    }

    public void checkTag(String tag) {
        RadioGroup group = activity().findViewById(R.id.radiogroup_tags);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(tag)) group.getChildAt(i).performClick();
        }
    }

    /** Ends the activity (its loaders stop listening for updates) and the server. */
    public void stop() {
        controller.pause().stop().destroy();
        server.stop();
    }
}
