package com.oblatix.news.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.oblatix.news.core.ArticleListLoader;
import com.oblatix.news.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;
import testutil.Wait;

/** News data from the stand-in feed server: update, broadcast, storage, the loader on top. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<StandInServer> servers = new ArrayList<>();
    private final List<String> updated = Collections.synchronizedList(new ArrayList<>());
    private Context context;
    private Repository repo;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        context = RuntimeEnvironment.getApplication();
        repo = Repository.getInstance(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                updated.add(intent.getStringExtra("channelId"));
            }
        }, new IntentFilter("com.oblatix.news.ACTION_CHANNEL_UPDATED"));
    }

    @After
    public void tearDown() {
        for (StandInServer s : servers) {
            s.stop();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private StandInServer serve(File folder) throws Exception {
        StandInServer s = new StandInServer(folder, 0).start().useAsProxy();
        servers.add(s);
        return s;
    }

    private void update(String... channelIds) {
        for (String id : channelIds) {
            repo.askUpdateChannelFaster(id);
        }
        Wait.until(() -> updated.containsAll(Arrays.asList(channelIds)));
    }

    private ArticleListLoader.Result load(String sectionId, String channelId) {
        return new ArticleListLoader(context, repo.getSection(sectionId), repo.getChannel(channelId)).loadInBackground();
    }

    private static List<String> titles(List<Article> articles) {
        return articles.stream().map(Article::getTitle).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void updateBroadcastsAndTheLoaderReadsChannelSectionAndGroup() throws Exception {
        StandInServer server = serve(new File("stubs/data"));
        assertNull(load("main", "news").items); // not fetched

        for (String id : new String[]{"news", "football", "hockey"}) {
            repo.askUpdateChannelFaster(id); // a group: its children
        }
        Wait.until(() -> updated.containsAll(Arrays.asList("news", "football_russia", "football_europe", "hockey")));
        assertTrue(server.getRequests().contains("GET www.newsfeed.example /feeds/news.xml 0"));

        ArticleListLoader.Result channel = load("main", "news");
        assertEquals(6, channel.items.size());
        Article first = ((ArticleListLoader.ArticleItem) channel.items.get(0)).article;
        assertEquals("Spartak beat Zenit 2:1 in the derby", first.getTitle());
        assertEquals("Sport Daily", first.getPublisher());
        assertEquals("http://www.newsfeed.example/articles/news-1.html", first.getLink());
        assertEquals("http://www.newsfeed.example/images/1.png", repo.getFullMediaUrl(first.getThumbnail().getUrl(), true));
        assertNull(repo.getFullMediaUrl("/images/blue photo.png", true)); // not a URL: the row shows no image
        Article second = ((ArticleListLoader.ArticleItem) channel.items.get(1)).article;
        assertEquals("Ivan Petrov", second.getPublisher());
        assertNull(second.getThumbnail());
        assertEquals(Arrays.asList("Football", "Hockey", "Tennis", "Transfers"), channel.categories);

        // Section: a preview per channel; the group has none of its own.
        int previews = context.getResources().getInteger(R.integer.channel_preview_articles_count);
        ArticleListLoader.Result section = load("main", null);
        assertEquals(3, section.items.size());
        ArticleListLoader.ChannelItem news = (ArticleListLoader.ChannelItem) section.items.get(0);
        assertEquals(Math.min(6, previews), news.articles.size());
        assertEquals(first.getDbId(), news.articles.get(0).getDbId());
        ArticleListLoader.ChannelItem group = (ArticleListLoader.ChannelItem) section.items.get(1);
        assertEquals(ChannelType.GROUP, group.channel.getType());
        assertTrue(group.articles.isEmpty());

        // Group whose children match second_level_as_tags (Russia, Europe): one list tagged by position.
        ArticleListLoader.Result football = load("main", "football");
        assertEquals(5, football.items.size());
        assertEquals(Arrays.asList("Russia", "Europe"), football.categories);
        assertEquals(Collections.singletonList("Europe"), football.items.get(4).getCategories());
    }

    @Test
    public void categoryFilterLimitNewestFirstAndDays() throws Exception {
        serve(new File("stubs/data"));
        update("news");
        List<Article> all = repo.getArticles("news", null, null);
        assertEquals(6, all.size());
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).getPubDate() >= all.get(i).getPubDate());
        }
        assertEquals(titles(all.subList(0, 2)), titles(repo.getArticles("news", null, 2)));
        List<Article> hockey = repo.getArticles("news", "Hockey", null);
        assertEquals(Arrays.asList("SKA extend their winning run to seven games", "Ak Bars goalkeeper out for a month"),
                titles(hockey));
        assertEquals(Arrays.asList("Hockey", "Transfers"), hockey.get(1).getCategories());
        assertEquals(1, repo.getArticles("news", "Transfers", 1).size());
        assertTrue(repo.getArticles("news", "Biathlon", null).isEmpty());

        // Days start at midnight; the sample spans two.
        Article newest = all.get(0);
        Article oldest = all.get(all.size() - 1);
        assertTrue(newest.getPubDate() - newest.getPubDay() < 86400 && newest.getPubDate() >= newest.getPubDay());
        assertNotEquals(newest.getPubDay(), oldest.getPubDay());
    }

    @Test
    public void aFailedFetchChangesNothingAndARefetchKeepsRowIds() throws Exception {
        File feeds = new File(tmp.getRoot(), "www.newsfeed.example/feeds");
        feeds.mkdirs();
        File news = new File(feeds, "news.xml");
        Files.copy(new File("stubs/data/www.newsfeed.example/feeds/news.xml").toPath(), news.toPath());
        StandInServer server = serve(tmp.getRoot());
        update("news");
        List<Article> before = repo.getArticles("news", null, null);

        // Never loaded, not served: stays not loaded, no broadcast.
        repo.askUpdateChannelFaster("tennis");
        Wait.until(() -> server.getRequests().contains("GET www.newsfeed.example /feeds/tennis.xml 0"));
        // Broken feed, then an empty body: the stored articles stay.
        Files.write(news.toPath(), "<rss><channel><item><title>Broken".getBytes(StandardCharsets.UTF_8));
        repo.askUpdateChannelFaster("news");
        Wait.until(() -> server.getRequests().size() == 3);
        Files.write(news.toPath(), new byte[0]);
        Wait.until(() -> { // asked again while a fetch is under way, nothing is fetched
            repo.askUpdateChannelFaster("news");
            return server.getRequests().size() >= 4;
        });
        long end = System.currentTimeMillis() + 1000;
        Wait.until(() -> System.currentTimeMillis() > end);
        assertEquals(Collections.singletonList("news"), updated);
        assertFalse(repo.isChannelLoaded("tennis"));
        assertTrue(repo.isChannelLoaded("news"));
        assertEquals(titles(before), titles(repo.getArticles("news", null, null)));

        // New feed version: same items keep their row ids, gone ones go.
        String xml = new String(Files.readAllBytes(new File("stubs/data/www.newsfeed.example/feeds/news.xml").toPath()),
                StandardCharsets.UTF_8);
        xml = xml.replace("Spartak beat Zenit 2:1", "Spartak beat Zenit 3:1")
                .replace("<category>Tennis</category>", "<category>Zeta</category><category>Alpha</category>");
        xml = xml.substring(0, xml.lastIndexOf("<item>")) + "</channel></rss>";
        Files.write(news.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        updated.clear();
        update("news");
        List<Article> after = repo.getArticles("news", null, null);
        assertEquals(5, after.size());
        assertEquals("Spartak beat Zenit 3:1 in the derby", after.get(0).getTitle());
        assertEquals(before.get(0).getDbId(), after.get(0).getDbId());
        assertEquals(before.get(4).getDbId(), after.get(4).getDbId());

        // Declared categories first, then the others by name.
        List<String> categories = repo.getCategories();
        assertEquals(Arrays.asList("Football", "Hockey"), categories.subList(0, 2));
        assertEquals(Arrays.asList("Alpha", "Zeta"), categories.subList(categories.size() - 2, categories.size()));
    }

    @Test
    public void groupCategoriesFollowTheRepositoryOrder() throws Exception {
        serve(new File("stubs/data"));
        update("interviews", "news");
        assertEquals(Arrays.asList("Football", "Hockey", "Interview"), load(null, "interviews").categories);
    }
}
