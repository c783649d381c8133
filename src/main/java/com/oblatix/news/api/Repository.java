/*
 * Builds the news structure once per application from the XML resource, giving each channel a
 * database row id that lasts across starts, and serves the channels' articles from SQLite. An
 * update runs from askUpdateChannelFaster to a worker thread in updateChannel, which fetches and
 * parses the whole feed with FeedParser, then to store, which rewrites the channel's rows in one
 * transaction, and ends with a local broadcast; getArticles, getCategories and isChannelLoaded
 * read the same tables. The structure lists and maps are written only while the constructor runs,
 * mFetching is shared with the workers under its own lock, and the bitmap cache is made lazily
 * under the instance lock.
 */
package com.oblatix.news.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.oblatix.news.core.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * The news data of the app: the structure (sections, channels, groups) from res/xml/news_structure,
 * and the channels' articles, fetched from their feeds and stored in SQLite.
 */
public class Repository {

    /**
     * Sent locally once a channel's articles are stored; the extra holds the channel's string id,
     * not its row id.
     */
    public static final String ACTION_CHANNEL_UPDATED = "com.oblatix.news.ACTION_CHANNEL_UPDATED";
    public static final String EXTRA_CHANNEL_ID = "channelId";
    /** Relative media URLs of the feeds are resolved against this. */
    public static final String FEED_SERVER = "http://www.newsfeed.example/";

    private static final String TAG = "NEWS-Repository";
    /**
     * Set for both the connect and each read, so either may wait up to 15 seconds before the fetch
     * fails.
     */
    private static final int TIMEOUT_MS = 15000;

    private static Repository sInstance;

    private final Context mContext;
    private final DbHelper mDbHelper;
    /**
     * These collections are filled by readStructure in the constructor and only read afterwards.
     */
    private final List<Section> mSections = new ArrayList<Section>();
    private final Map<String, Section> mSectionsById = new HashMap<String, Section>();
    private final Map<String, Channel> mChannelsById = new HashMap<String, Channel>();
    private final List<String> mDeclaredCategories = new ArrayList<String>();
    /**
     * Two daemon workers: at most two feeds are fetched at once, further requests wait in the
     * queue, and the threads do not keep the process from ending.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "news-update");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * String ids of feeds whose fetch is queued or running; every access synchronizes on the set
     * itself.
     */
    private final Set<String> mFetching = new HashSet<String>();
    private BitmapLruCache mBitmapCache;

    /** One per process, that is per application instance. */
    public static synchronized Repository getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A stored instance built for another application context is replaced, so the singleton
        // holds the context of the caller's current application.
        if ((sInstance == null) || (sInstance.mContext != app)) {
            sInstance = new Repository(app);
        }
        return sInstance;
    }

    private Repository(Context context) {
        mContext = context;
        mDbHelper = new DbHelper(context);
        // The structure is read, and each channel's row made, on the calling thread during the
        // first getInstance, so that call touches the disk.
        XmlResourceParser parser = context.getResources().getXml(R.xml.news_structure);
        try {
            readStructure(parser);
        } catch (XmlPullParserException | IOException e) {
            // A malformed resource leaves no usable structure, so construction fails outright.
            throw new IllegalStateException("Bad res/xml/news_structure.xml", e);
        } finally {
            parser.close();
        }
    }

    //=========================
    // Structure
    //=========================

    private void readStructure(XmlPullParser p) throws XmlPullParserException, IOException {
        // One pass over the file. sectionChannels gathers the open section's direct children,
        // while groups and groupChildren form a stack of open groups kept as parallel lists. A
        // group's Channel is made only at its end tag, once all its children are known, and is
        // then added to the enclosing group or section. Example, section > group g1 > (channel a,
        // group g2 > channel b): b joins g2's list, at the end of g2 it joins g1's list after a,
        // at the end of g1 it joins the section, and the section is registered at its own end tag.
        String sectionId = null;
        String sectionTitle = null;
        List<Channel> sectionChannels = null;
        // Open groups: their attributes and the children read so far.
        List<String[]> groups = new ArrayList<String[]>();
        List<List<Channel>> groupChildren = new ArrayList<List<Channel>>();
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            // Null for text events; the equals calls below then simply fail.
            String name = p.getName();
            if (e == XmlPullParser.START_TAG) {
                if ("category".equals(name)) {
                    // Declared categories keep file order and duplicates; nextText moves the
                    // parser to the category's end tag.
                    mDeclaredCategories.add(p.nextText().trim());
                } else if ("section".equals(name)) {
                    sectionId = p.getAttributeValue(null, "id");
                    sectionTitle = p.getAttributeValue(null, "title");
                    sectionChannels = new ArrayList<Channel>();
                } else if ("group".equals(name)) {
                    groups.add(new String[]{p.getAttributeValue(null, "id"), p.getAttributeValue(null, "title")});
                    groupChildren.add(new ArrayList<Channel>());
                } else if ("channel".equals(name)) {
                    String id = p.getAttributeValue(null, "id");
                    Channel c = new Channel(id, channelDbId(id), p.getAttributeValue(null, "title"),
                            ChannelType.FEED, p.getAttributeValue(null, "url"), Collections.<Channel>emptyList());
                    // The innermost open group receives the channel; with none open, the section
                    // does.
                    addChannel(c, groups.isEmpty() ? sectionChannels : groupChildren.get(groups.size() - 1));
                }
            } else if (e == XmlPullParser.END_TAG) {
                if ("group".equals(name)) {
                    // Popped from both stacks together so they stay aligned.
                    String[] g = groups.remove(groups.size() - 1);
                    List<Channel> children = groupChildren.remove(groupChildren.size() - 1);
                    Channel c = new Channel(g[0], channelDbId(g[0]), g[1], ChannelType.GROUP, null, children);
                    addChannel(c, groups.isEmpty() ? sectionChannels : groupChildren.get(groups.size() - 1));
                } else if ("section".equals(name)) {
                    Section s = new Section(sectionId, sectionTitle, sectionChannels);
                    mSections.add(s);
                    mSectionsById.put(sectionId, s);
                }
            }
        }
    }

    private void addChannel(Channel c, List<Channel> parent) {
        parent.add(c);
        // A repeated id replaces the earlier map entry, while both objects stay in their parents'
        // lists.
        mChannelsById.put(c.getId(), c);
    }

    /** The channel's row id, made on first sight of the channel. */
    private long channelDbId(String channelId) {
        // Insert-if-absent, then select: the unique channel_id makes the insert a no-op once the
        // row exists, so the first start creates the row and every later start reads back the same
        // _id.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("channel_id", channelId);
        db.insertWithOnConflict("channels", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor c = db.rawQuery("SELECT _id FROM channels WHERE channel_id = ?", new String[]{channelId});
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    public List<Section> getSections() {
        return Collections.unmodifiableList(mSections);
    }

    /** Null for an unknown or null id. */
    public Section getSection(String id) {
        return (id == null) ? null : mSectionsById.get(id);
    }

    /** Any channel or group of the structure; null for an unknown or null id. */
    public Channel getChannel(String id) {
        return (id == null) ? null : mChannelsById.get(id);
    }

    //=========================
    // Articles
    //=========================

    /** True once the channel's feed has been fetched and stored. */
    public boolean isChannelLoaded(String channelId) {
        // False while there is no row yet and while loaded is still 0; only store sets it to 1.
        Cursor c = mDbHelper.getReadableDatabase().rawQuery(
                "SELECT loaded FROM channels WHERE channel_id = ?", new String[]{channelId});
        try {
            return c.moveToFirst() && (c.getInt(0) != 0);
        } finally {
            c.close();
        }
    }

    /**
     * The channel's articles, newest first. A null category means all, a null limit no limit.
     */
    public List<Article> getArticles(String channelId, String category, Integer limit) {
        // Every value is bound as a parameter, the limit included; a category adds a subquery on
        // article_categories.
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder(
                "SELECT _id, title, link, publisher, thumbnail, pub_date FROM articles WHERE channel_id = ?");
        args.add(channelId);
        if (category != null) {
            sql.append(" AND _id IN (SELECT article_id FROM article_categories WHERE category = ?)");
            args.add(category);
        }
        // _id breaks ties between articles of the same second, newer rows first.
        sql.append(" ORDER BY pub_date DESC, _id DESC");
        if (limit != null) {
            sql.append(" LIMIT ?");
            args.add(String.valueOf(limit));
        }
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Rows are copied out so the first cursor is closed before the category query runs.
        List<Object[]> rows = new ArrayList<Object[]>();
        Cursor c = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
        try {
            while (c.moveToNext()) {
                rows.add(new Object[]{c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getLong(5)});
            }
        } finally {
            c.close();
        }
        Map<Long, List<String>> categories = new HashMap<Long, List<String>>();
        // One query fetches the categories of all the channel's articles, whatever the category
        // filter or limit, grouped by article and kept in feed order through position.
        c = db.rawQuery("SELECT article_id, category FROM article_categories WHERE article_id IN"
                + " (SELECT _id FROM articles WHERE channel_id = ?) ORDER BY article_id, position", new String[]{channelId});
        try {
            while (c.moveToNext()) {
                List<String> list = categories.get(c.getLong(0));
                if (list == null) {
                    list = new ArrayList<String>();
                    categories.put(c.getLong(0), list);
                }
                list.add(c.getString(1));
            }
        } finally {
            c.close();
        }
        List<Article> res = new ArrayList<Article>(rows.size());
        for (Object[] r : rows) {
            long id = (Long) r[0];
            long pubDate = (Long) r[5];
            List<String> cats = categories.get(id);
            // The day start is derived on each read, not stored, so it follows the device's
            // current time zone.
            res.add(new Article(id, (String) r[1], (String) r[2], (String) r[3],
                    (r[4] == null) ? null : new Thumbnail((String) r[4]), pubDate, dayStart(pubDate),
                    (cats == null) ? Collections.<String>emptyList() : cats));
        }
        return res;
    }

    /**
     * Midnight before the given moment in the default time zone. Example in a UTC zone: 1000000
     * seconds is day 11 plus 49600 seconds, so the result is 11 × 86400 = 950400.
     */
    private static long dayStart(long seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(seconds * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000L;
    }

    /**
     * The repository's categories in its own order: those the structure file declares, then the
     * other ones stored, by name.
     */
    public List<String> getCategories() {
        // Declared names come first in file order; stored names follow in SQLite's default binary
        // order, where uppercase sorts before lowercase, each added only if not already present.
        List<String> res = new ArrayList<String>(mDeclaredCategories);
        Cursor c = mDbHelper.getReadableDatabase().rawQuery(
                "SELECT DISTINCT category FROM article_categories ORDER BY category", null);
        try {
            while (c.moveToNext()) {
                if (!res.contains(c.getString(0))) {
                    res.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        return res;
    }

    //=========================
    // Updates
    //=========================

    /**
     * Fetches the channel's feed now, in the background, stores its articles and then broadcasts
     * ACTION_CHANNEL_UPDATED with EXTRA_CHANNEL_ID. A failed fetch changes nothing. A group updates
     * its children; unknown ids are ignored, and so is a channel whose fetch is under way.
     */
    public void askUpdateChannelFaster(String channelId) {
        // Unknown ids end here; a group fans out to each direct child, recursing through nested
        // groups.
        final Channel channel = getChannel(channelId);
        if (channel == null) {
            return;
        }
        if (channel.getType() == ChannelType.GROUP) {
            for (Channel child : channel.getChannels()) {
                askUpdateChannelFaster(child.getId());
            }
            return;
        }
        synchronized (mFetching) {
            // add returns false when the id is present, so a second request for a feed already
            // queued or running is dropped.
            if (!mFetching.add(channel.getId())) {
                return;
            }
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean updated = false;
                try {
                    updated = updateChannel(channel);
                } finally {
                    // Removed in finally so an exception in updateChannel does not block later
                    // requests for this channel.
                    synchronized (mFetching) {
                        mFetching.remove(channel.getId());
                    }
                }
                // After the fetch is over, so that a receiver may ask again at once.
                if (updated) {
                    Intent intent = new Intent(ACTION_CHANNEL_UPDATED);
                    intent.putExtra(EXTRA_CHANNEL_ID, channel.getId());
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        });
    }

    /** False when the fetch or the feed failed: then nothing is stored. */
    private boolean updateChannel(Channel channel) {
        // The feed is read and parsed completely before store runs, so a failed download or parse
        // leaves the stored rows as they were.
        List<FeedParser.Item> items;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(channel.getUrl()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try {
                // Any status other than 200 counts as failure, through an IOException caught
                // below.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                InputStream in = conn.getInputStream();
                try {
                    items = FeedParser.parse(in);
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            Log.w(TAG, "Update of " + channel.getId() + " from " + channel.getUrl() + " failed", e);
            return false;
        }
        // Outside the try, so a database error in store is not turned into false.
        store(channel.getId(), items);
        return true;
    }

    /**
     * Replaces the channel's articles by the feed's items. An item already stored (same guid, or
     * link when the feed gives no guid) keeps its row id.
     */
    private void store(String channelId, List<FeedParser.Item> items) {
        // One transaction: readers see either the old articles or the complete new set.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Map<String, FeedParser.Item> byKey = new LinkedHashMap<String, FeedParser.Item>();
            for (FeedParser.Item item : items) {
                // The key is the guid, else the link, else the title, and an item with none is
                // dropped. A later item with an equal key replaces the earlier one's values but
                // keeps its first position in the map.
                String key = (item.guid != null) ? item.guid : ((item.link != null) ? item.link : item.title);
                if (key != null) {
                    byKey.put(key, item);
                }
            }
            // Rows whose items the feed no longer has go, with their categories.
            Cursor c = db.rawQuery("SELECT _id, guid FROM articles WHERE channel_id = ?", new String[]{channelId});
            try {
                while (c.moveToNext()) {
                    // The guid column holds the key chosen above, so stored rows are matched
                    // against the map's keys.
                    if (!byKey.containsKey(c.getString(1))) {
                        String[] id = {String.valueOf(c.getLong(0))};
                        db.delete("article_categories", "article_id = ?", id);
                        db.delete("articles", "_id = ?", id);
                    }
                }
            } finally {
                c.close();
            }
            for (Map.Entry<String, FeedParser.Item> e : byKey.entrySet()) {
                FeedParser.Item item = e.getValue();
                ContentValues v = new ContentValues();
                v.put("title", item.title);
                v.put("link", item.link);
                v.put("publisher", item.publisher);
                v.put("thumbnail", item.thumbnail);
                v.put("pub_date", item.pubDate);
                String[] where = {channelId, e.getKey()};
                long id;
                // Updating first lets an existing row keep its _id; its categories are then
                // deleted and written again below.
                if (db.update("articles", v, "channel_id = ? AND guid = ?", where) > 0) {
                    Cursor ic = db.rawQuery("SELECT _id FROM articles WHERE channel_id = ? AND guid = ?", where);
                    try {
                        ic.moveToFirst();
                        id = ic.getLong(0);
                    } finally {
                        ic.close();
                    }
                    db.delete("article_categories", "article_id = ?", new String[]{String.valueOf(id)});
                } else {
                    v.put("channel_id", channelId);
                    v.put("guid", e.getKey());
                    // No row matched the update, so the insert cannot clash with the unique
                    // (channel_id, guid) pair.
                    id = db.insertOrThrow("articles", null, v);
                }
                for (int i = 0; i < item.categories.size(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("article_id", id);
                    // position keeps the feed's category order for getArticles.
                    cv.put("position", i);
                    cv.put("category", item.categories.get(i));
                    db.insertOrThrow("article_categories", null, cv);
                }
            }
            ContentValues loaded = new ContentValues();
            loaded.put("loaded", 1);
            // Set even when the feed had no items, so an empty feed still counts as loaded.
            db.update("channels", loaded, "channel_id = ?", new String[]{channelId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //=========================
    // Media
    //=========================

    /**
     * A media URL of a feed made absolute against the feed server; null stays null. The server
     * keeps one size of each image, so a preview and a full image have the same URL.
     */
    public String getFullMediaUrl(String url, boolean preview) {
        if (url == null) {
            return null;
        }
        try {
            // A URL with its own scheme comes back unchanged; a relative one such as img/a.jpg is
            // appended to the server's path, and one starting with a slash replaces that path.
            return URI.create(FEED_SERVER).resolve(url.trim()).toString();
        } catch (IllegalArgumentException e) {
            // Not a URI (an unencoded space, say): no image, as when a load fails
            return null;
        }
    }

    /** The cache that image loading shares: memory and disk (the app's cache folder). */
    public synchronized BitmapLruCache getBitmapCache() {
        if (mBitmapCache == null) {
            // An eighth of the heap, capped at 16 MB: a 64 MB heap gives 8 MB, a 256 MB heap 16
            // MB. The disk part is capped at 10 MB.
            int memory = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 16L * 1024 * 1024);
            mBitmapCache = new BitmapLruCache(new File(mContext.getCacheDir(), "images"), memory, 10L * 1024 * 1024);
        }
        return mBitmapCache;
    }

    //=========================
    // Database
    //=========================

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, "news.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // channel_id is unique, which channelDbId relies on; loaded starts at 0.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " channel_id TEXT NOT NULL UNIQUE, loaded INTEGER NOT NULL DEFAULT 0)");
            // guid holds store's key (guid, link or title), and the unique pair lets store find an
            // item again.
            db.execSQL("CREATE TABLE articles (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " channel_id TEXT NOT NULL, guid TEXT NOT NULL, title TEXT, link TEXT, publisher TEXT,"
                    + " thumbnail TEXT, pub_date INTEGER NOT NULL, UNIQUE (channel_id, guid))");
            // Serves the channel filter and date order of getArticles.
            db.execSQL("CREATE INDEX articles_by_date ON articles (channel_id, pub_date)");
            // No key: rows are found by article_id and ordered by position.
            db.execSQL("CREATE TABLE article_categories (article_id INTEGER NOT NULL,"
                    + " position INTEGER NOT NULL, category TEXT NOT NULL)");
            db.execSQL("CREATE INDEX categories_by_article ON article_categories (article_id)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
