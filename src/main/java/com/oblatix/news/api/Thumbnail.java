package com.oblatix.news.api;

/** An article's preview image, as the feed names it (absolute or relative to the feed server). */
public class Thumbnail {

    private final String mUrl;

    public Thumbnail(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
