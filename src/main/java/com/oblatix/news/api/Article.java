package com.oblatix.news.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One stored feed item. Dates are in seconds since the epoch. */
public class Article {

    private final long mDbId;
    private final String mTitle;
    private final String mLink;
    private final String mPublisher;
    private final Thumbnail mThumbnail;
    private final long mPubDate;
    private final long mPubDay;
    private final List<String> mCategories;

    public Article(long dbId, String title, String link, String publisher,
                   Thumbnail thumbnail, long pubDate, long pubDay, List<String> categories) {
        mDbId = dbId;
        mTitle = title;
        mLink = link;
        mPublisher = publisher;
        mThumbnail = thumbnail;
        mPubDate = pubDate;
        mPubDay = pubDay;
        mCategories = Collections.unmodifiableList(new ArrayList<String>(categories));
    }

    public long getDbId() {
        return mDbId;
    }

    /** The title as the feed gives it: it may hold HTML. */
    public String getTitle() {
        return mTitle;
    }

    /** The article's page, opened when the article is tapped. */
    public String getLink() {
        return mLink;
    }

    /** The item's source or author; null when the feed names none. */
    public String getPublisher() {
        return mPublisher;
    }

    /** Null when the item has no image. */
    public Thumbnail getThumbnail() {
        return mThumbnail;
    }

    public long getPubDate() {
        return mPubDate;
    }

    /** The start of the publication's day (local time zone), in seconds. */
    public long getPubDay() {
        return mPubDay;
    }

    public List<String> getCategories() {
        return mCategories;
    }

    /** True for a null category, which stands for all. */
    public boolean hasCategory(String category) {
        return (category == null) || mCategories.contains(category);
    }

    /** A copy of this article with other categories. */
    public Article withCategories(List<String> categories) {
        return new Article(mDbId, mTitle, mLink, mPublisher, mThumbnail, mPubDate, mPubDay, categories);
    }
}
