package com.oblatix.news.core;

import com.oblatix.news.api.Channel;
import com.oblatix.news.api.Section;

/** What the list shows: a section, or a channel of it, and the category (tag) filter. */
public class Coordinates {

    public final Section section;
    public final Channel channel;
    public final String category;

    public Coordinates(Section section, Channel channel, String category) {
        this.section = section;
        this.channel = channel;
        this.category = category;
    }
}
