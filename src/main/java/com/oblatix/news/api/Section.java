package com.oblatix.news.api;

import java.util.Collections;
import java.util.List;

/** A top-level entry of the structure file: a titled list of channels and groups. */
public class Section {

    private final String mId;
    private final String mTitle;
    private final List<Channel> mChannels;

    public Section(String id, String title, List<Channel> channels) {
        mId = id;
        mTitle = title;
        mChannels = Collections.unmodifiableList(channels);
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<Channel> getChannels() {
        return mChannels;
    }
}
