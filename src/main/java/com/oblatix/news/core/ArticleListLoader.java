/*
 * Loads what a list screen shows for either a whole section or one channel from the Repository:
 * channel previews or single articles, plus an ordered list of the categories they use.
 * onStartLoading registers a local broadcast receiver and starts the first load. Later
 * channel-update broadcasts that concern the shown channels mark the content changed so the loader
 * reloads. onAbandon unregisters the receiver. loadInBackground picks one of four layouts from the
 * channel and a resource array of auto tags, and returns items, categories and a timestamp version
 * in a Result.
 */
package com.oblatix.news.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.oblatix.news.api.Article;
import com.oblatix.news.api.Channel;
import com.oblatix.news.api.ChannelType;
import com.oblatix.news.api.Repository;
import com.oblatix.news.api.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArticleListLoader extends AsyncTaskLoader<ArticleListLoader.Result> {

    private static final String TAG = "NEWS-ArticleListLoader";

    private boolean isBroadcastReceiverRegistered = false;
    private final IntentFilter mBroadcastFilter = new IntentFilter(Repository.ACTION_CHANNEL_UPDATED);
    /**
     * A broadcast counts only if it names this loader's channel, or one of the direct children of
     * the section or group being shown. Updates to a grandchild or to an unrelated channel are
     * ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Repository.ACTION_CHANNEL_UPDATED.equals(intent.getAction())) {
                String updatedChannelId = intent.getStringExtra(Repository.EXTRA_CHANNEL_ID);
                if ((mChannel != null) && mChannel.getId().equals(updatedChannelId)) {
                    onContentChanged();
                } else if ((mChannel == null) || (mChannel.getType() == ChannelType.GROUP)) {
                    List<Channel> channels = (mChannel == null) ? mSection.getChannels() : mChannel.getChannels();
                    for (Channel c : channels) {
                        if (c.getId().equals(updatedChannelId)) {
                            onContentChanged();
                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * Set at the end of each background load; while false, onStartLoading forces a load even if no
     * change was reported.
     */
    private boolean mLoadedOnce;
    private final Section mSection;
    private final Channel mChannel;
    private final String mCategory;
    /**
     * Preview length for each channel item, read once from resources at construction.
     */
    private final int mPreviewArticleCount;

    public ArticleListLoader(Context context, Section section, Channel channel) {
        this(context, section, channel, null);
    }

    public ArticleListLoader(Context context, Section section, Channel channel, String category) {
        super(context);
        // At least one of section and channel must be given; when channel is set, it decides the
        // layout and section is not read by the loading code.
        if ((section == null) && (channel == null)) {
            throw new IllegalArgumentException("Arguments 'section' and 'channel' cannot be both null");
        }
        mSection = section;
        mChannel = channel;
        mCategory = category;
        mPreviewArticleCount = context.getResources().getInteger(R.integer.channel_preview_articles_count);
    }

    //=========================
    // Inner types
    //=========================

    public static enum ItemType {
        ARTICLE,
        CHANNEL
    }

    /**
     * Common base for list rows; the type field lets adapters switch on the kind of row without
     * instanceof checks.
     */
    public static abstract class AbstractItem {

        public final ItemType type;

        public AbstractItem(ItemType type) {
            this.type = type;
        }

        public abstract List<String> getCategories();

    }

    public static class ChannelItem extends AbstractItem {

        public final Channel channel;
        public final List<Article> articles;

        public ChannelItem(Channel channel, List<Article> articles) {
            super(ItemType.CHANNEL);
            if (channel == null) {
                throw new IllegalArgumentException("Argument 'channel' must not be null");
            }
            if (articles == null) {
                throw new IllegalArgumentException("Argument 'articles' must not be null");
            }
            this.channel = channel;
            // The caller's list is wrapped, not copied, so later changes to it by the caller would
            // still show through.
            this.articles = Collections.unmodifiableList(articles);
        }

        @Override
        public List<String> getCategories() {
            Set<String> categories = new HashSet<String>();
            for (Article a : articles) {
                categories.addAll(a.getCategories());
            }
            return new ArrayList<String>(categories);
        }

    }

    public static class ArticleItem extends AbstractItem {

        public final Article article;

        public ArticleItem(Article article) {
            super(ItemType.ARTICLE);
            if (article == null) {
                throw new IllegalArgumentException("Argument 'article' must not be null");
            }
            this.article = article;
        }

        @Override
        public List<String> getCategories() {
            return article.getCategories();
        }

    }

    /**
     * Holds one load result. version is the wall-clock time of the load. items is null when no
     * source has loaded yet, but categories is still filled.
     */
    public static class Result {

        public final long version;
        public final List<AbstractItem> items;
        public final List<String> categories;

        public Result(long version, List<AbstractItem> items, List<String> categories) {
            this.version = version;
            this.items = items;
            this.categories = categories;
        }
    }

    //=========================
    // Helpers
    //=========================

    private static boolean channelMatchesAutoTags(Channel c, String[] autotags) {
        // True only for a group whose child count equals the number of auto tags, all children
        // being plain channels; for example 3 tags and a group of 3 leaf channels match. An empty
        // tag array never matches.
        if (autotags.length == 0) {
            return false;
        }
        if (c.getType() == ChannelType.GROUP) {
            if (c.getChannels().size() != autotags.length) {
                return false;
            }
            for (Channel s : c.getChannels()) {
                if (s.getType() == ChannelType.GROUP) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    //=========================
    // Loader methods
    //=========================

    @Override
    public Result loadInBackground() {
        // Runs on a worker thread and reads from the Repository singleton. Each branch builds res
        // and decides hasResult.
        Log.d(TAG, "LOADER: in background start");
        //noinspection ResourceType
        Repository db = Repository.getInstance(getContext());
        String channelId = (mChannel == null) ? null : mChannel.getId();
        // The position of each tag pairs it with the child channel at the same index in an
        // auto-tag group.
        String[] autotags = getContext().getResources().getStringArray(R.array.second_level_as_tags);
        List<AbstractItem> res;
        boolean hasResult; // whether the sources are loaded; items are null otherwise
        // With no channel, the section's channels become preview rows. Each row gets at most
        // mPreviewArticleCount articles filtered by mCategory.
        if (mChannel == null) {
            List<Channel> channels = mSection.getChannels();
            res = new ArrayList<AbstractItem>(channels.size());
            hasResult = false;
            for (Channel c : channels) {
                // A nested group counts as loaded. Any one loaded child makes the whole result
                // count as loaded, and the non-short-circuit or still runs for every channel.
                hasResult |= (c.getType() == ChannelType.GROUP) || db.isChannelLoaded(c.getId());
                List<Article> articles = db.getArticles(c.getId(), mCategory, mPreviewArticleCount);
                ChannelItem item = new ChannelItem(c, articles);
                res.add(item);
            }
        } else if ((mChannel.getType() == ChannelType.GROUP)
                && channelMatchesAutoTags(mChannel, autotags)) {
            // An auto-tag group is flattened into plain article rows from all children. mCategory
            // and the preview limit are not applied here.
            List<Channel> channels = mChannel.getChannels();
            res = new ArrayList<AbstractItem>();
            hasResult = true;
            // The counts are equal once channelMatchesAutoTags has passed, so this runs over every
            // child; the min only bounds the tag index.
            for (int i = 0; i < Math.min(channels.size(), autotags.length); i++) {
                Channel c = channels.get(i);
                String tag = autotags[i];
                // Unlike the preview branches, every child must be loaded for hasResult to stay
                // true.
                hasResult = hasResult & db.isChannelLoaded(c.getId());
                List<Article> articles = db.getArticles(c.getId(), null, null);
                for (Article a : articles) {
                    // Add tag to tag-less articles block
                    Article taggedArticle = a.withCategories(Collections.singletonList(tag));
                    // Each article gets the tag of its channel as its only category, replacing the
                    // categories it had.
                    ArticleItem aItem = new ArticleItem(taggedArticle);
                    res.add(aItem);
                }
            }
        } else if (mChannel.getType() == ChannelType.GROUP) {
            // Any other group is shown like a section: one preview row for each direct child.
            List<Channel> channels = mChannel.getChannels();
            res = new ArrayList<AbstractItem>(channels.size());
            hasResult = false;
            for (Channel c : channels) {
                hasResult |= (c.getType() == ChannelType.GROUP) || db.isChannelLoaded(c.getId());
                List<Article> articles = db.getArticles(c.getId(), mCategory, mPreviewArticleCount);
                ChannelItem item = new ChannelItem(c, articles);
                res.add(item);
            }
        } else {
            // A plain channel lists all its articles filtered by mCategory, with no count limit.
            hasResult = db.isChannelLoaded(mChannel.getId());
            List<Article> articles = db.getArticles(channelId, mCategory, null);
            res = new ArrayList<AbstractItem>(articles.size());
            for (Article a : articles) {
                ArticleItem aItem = new ArticleItem(a);
                res.add(aItem);
            }
        }
        Log.d(TAG, "LOADER: in background end");
        // Marks the first load as done, so onStartLoading will later reload only when content has
        // changed.
        mLoadedOnce = true;
        // Categories are gathered from res even when hasResult is false and items will be null.
        Set<String> categorySet = new HashSet<String>();
        for (AbstractItem item : res) {
            categorySet.addAll(item.getCategories());
        }
        List<String> categories = new ArrayList<String>(categorySet.size());
        // Auto tags come first, in resource order, then the Repository's categories in its own
        // order. For example, with tags [A,B], repository order [C,A,D] and found {D,A,C}, the
        // result is [A,C,D]. A category found in neither list is dropped.
        for (String c : autotags) {
            if (categorySet.contains(c)) {
                categories.add(c);
            }
        }
        for (String c : db.getCategories()) {
            if (categorySet.contains(c) && !categories.contains(c)) {
                categories.add(c);
            }
        }
        // The time of the load serves as the version so that successive results can be told apart.
        return new Result(new Date().getTime(), hasResult ? res : null, categories);
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        super.onStartLoading();

        // At minimum, we should register a content observer and start a load
        if (!isBroadcastReceiverRegistered) {
            // Registered only once, however often the loader is started; onAbandon clears the flag
            // so a later start registers again.
            LocalBroadcastManager.getInstance(getContext()).
                    registerReceiver(mBroadcastReceiver, mBroadcastFilter);
            isBroadcastReceiverRegistered = true;
        }

        // takeContentChanged also clears the pending flag set by onContentChanged, so one
        // broadcast leads to one reload.
        if (takeContentChanged() || !mLoadedOnce) {
            forceLoad();
        }
    }

    /**
     * Unregistering here stops broadcasts from reaching a loader whose results nobody will use.
     */
    @Override protected void onAbandon() {
        super.onAbandon();

        if (isBroadcastReceiverRegistered) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
            isBroadcastReceiverRegistered = false;
        }
    }

}
