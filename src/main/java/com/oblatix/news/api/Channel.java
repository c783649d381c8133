package com.oblatix.news.api;

import java.util.Collections;
import java.util.List;

/**
 * A feed of the structure file, or a group of child channels. The database id is the channel's row
 * in the repository's channel table, stable across starts.
 */
public class Channel {

    private final String mId;
    private final long mDbId;
    private final String mTitle;
    private final ChannelType mType;
    private final String mUrl;
    private final List<Channel> mChannels;

    public Channel(String id, long dbId, String title, ChannelType type, String url, List<Channel> channels) {
        mId = id;
        mDbId = dbId;
        mTitle = title;
        mType = type;
        mUrl = url;
        mChannels = Collections.unmodifiableList(channels);
    }

    public String getId() {
        return mId;
    }

    public long getDbId() {
        return mDbId;
    }

    public String getTitle() {
        return mTitle;
    }

    public ChannelType getType() {
        return mType;
    }

    /** The feed's URL; null for a group. */
    public String getUrl() {
        return mUrl;
    }

    /** A group's children in the structure file's order; empty for a feed. */
    public List<Channel> getChannels() {
        return mChannels;
    }

    @Override
    public String toString() {
        return "Channel " + mId;
    }
}
