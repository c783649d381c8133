/*
 * Turns an RSS 2.0 stream into Item records, one per item element, in document order. The parse
 * loop carries the item being read and that item's author from event to event, and text,
 * personName and parseDate turn element content into field values. An item is recorded only at its
 * end tag, where a missing publisher is taken from the author and a missing date from the clock. A
 * stream that never opens a channel element throws instead of returning a list, so the caller
 * stores nothing.
 */
package com.oblatix.news.api;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Reads the items of an RSS 2.0 feed; a document without a channel is not one. */
class FeedParser {

    /**
     * Mutable record filled by parse: guid, link and title may each be null, pubDate is in
     * seconds, and categories hold distinct names in feed order.
     */
    static class Item {
        String guid;
        String title;
        String link;
        String publisher;
        String thumbnail;
        long pubDate;
        final List<String> categories = new ArrayList<String>();
    }

    /**
     * parseDate tries these in order and the first that reads the text wins; a date without
     * seconds is read only by the last pattern.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z"};

    private FeedParser() {
    }

    static List<Item> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);
        List<Item> items = new ArrayList<Item>();
        Item item = null;
        String author = null;
        boolean feed = false;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if ((e != XmlPullParser.START_TAG) && (e != XmlPullParser.END_TAG)) {
                continue;
            }
            // Prefixed names (media:thumbnail, dc:creator) by their local part, with or without
            // namespace processing.
            String name = p.getName().substring(p.getName().indexOf(':') + 1);
            if (e == XmlPullParser.END_TAG) {
                if ("item".equals(name) && (item != null)) {
                    if (item.publisher == null) {
                        item.publisher = author;
                    }
                    if (item.pubDate == 0) {
                        // An item with no readable date gets the fetch time in seconds, so it
                        // sorts as the newest of this fetch and its stored date is rewritten on
                        // each update.
                        item.pubDate = System.currentTimeMillis() / 1000L;
                    }
                    items.add(item);
                    item = null;
                }
                continue;
            }
            if ("item".equals(name)) {
                item = new Item();
                // The author belongs to one item, so it is reset here and one item's author never
                // passes to the next.
                author = null;
            } else if ("channel".equals(name)) {
                feed = true;
            } else if (item == null) {
                continue;
            } else if ("title".equals(name)) {
                item.title = text(p);
            } else if ("link".equals(name)) {
                item.link = text(p);
            } else if ("guid".equals(name)) {
                item.guid = text(p);
            } else if ("pubDate".equals(name)) {
                item.pubDate = parseDate(text(p));
            } else if ("category".equals(name)) {
                String c = text(p);
                if ((c != null) && !item.categories.contains(c)) {
                    item.categories.add(c);
                }
            } else if ("source".equals(name)) {
                // A source element wins over any author whatever their order, since the author
                // only fills a publisher that is still null at the item's end.
                item.publisher = text(p);
            } else if ("author".equals(name) || "creator".equals(name)) {
                author = personName(text(p));
            } else if ("thumbnail".equals(name)) {
                // A thumbnail element always wins: it overwrites an image taken from an enclosure,
                // while an enclosure only fills an empty thumbnail.
                item.thumbnail = p.getAttributeValue(null, "url");
            } else if ("enclosure".equals(name) || "content".equals(name)) {
                String type = p.getAttributeValue(null, "type");
                boolean image = ((type != null) && type.startsWith("image/"))
                        || "image".equals(p.getAttributeValue(null, "medium"));
                if (image && (item.thumbnail == null)) {
                    item.thumbnail = p.getAttributeValue(null, "url");
                }
            }
        }
        // An empty body or a page that is no RSS feed is no update either
        if (!feed) {
            throw new XmlPullParserException("No RSS channel");
        }
        return items;
    }

    /** The element's text, trimmed; null when empty. */
    private static String text(XmlPullParser p) throws XmlPullParserException, IOException {
        // nextText leaves the parser on the element's end tag, which the loop then passes; an
        // element with child elements makes it throw and ends the whole parse.
        String s = p.nextText().trim();
        return s.isEmpty() ? null : s;
    }

    /** "mail@host (Name)", the RSS form of an author, gives the name; other text stays as it is. */
    private static String personName(String s) {
        // Example: for 'desk@host (News Desk)', ' (' is at a positive index and the text ends with
        // a bracket, so 'News Desk' is returned.
        if ((s != null) && s.endsWith(")") && (s.indexOf(" (") > 0)) {
            return s.substring(s.indexOf(" (") + 2, s.length() - 1).trim();
        }
        return s;
    }

    /** RFC 822 date in seconds; 0 when unreadable. */
    static long parseDate(String s) {
        if (s == null) {
            return 0;
        }
        for (String f : DATE_FORMATS) {
            try {
                // Locale.US lets English day and month names parse on any device; milliseconds
                // become seconds.
                return new SimpleDateFormat(f, Locale.US).parse(s).getTime() / 1000L;
            } catch (ParseException ignored) {
                // the next format
            }
        }
        return 0;
    }
}
