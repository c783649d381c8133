package com.oblatix.news.api;

/** What a channel of the structure file is: a feed of its own, or a group of child channels. */
public enum ChannelType {
    FEED,
    GROUP
}
