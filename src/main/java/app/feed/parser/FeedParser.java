/*
 * Downloads a feed's address and reads RSS, RDF or Atom into a new Feed of title and items,
 * returned in a ParseResult. parse checks the HTTP status and lets the subclass's accepts judge
 * the root element. It then walks the events once: the item element's start tag opens a FeedItem,
 * readField fills it from child elements, and its end tag appends it. Any exception gives Failed.
 */
package app.feed.parser;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.ErrorLogger;

/**
 * Fetches feed.getLink() over HTTP and reads it with XmlPullParser. Subclasses say which root
 * element they read and the name of an item element; a document of another kind is Failed.
 */
public abstract class FeedParser {
    /**
     * Tried in order; SimpleDateFormat.parse(String) needs only a leading match, so yyyy-MM-dd
     * comes last, or it would take a full timestamp and drop the time.
     */
    private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd"};
    protected final ApplicationContext appContext;
    private final String itemTag;

    FeedParser(ApplicationContext appContext, String itemTag) {
        this.appContext = appContext;
        this.itemTag = itemTag;
    }

    /** True when the document's root element (the parser is on it) is of this parser's kind. */
    abstract boolean accepts(XmlPullParser parser);

    public ParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // A 304 is NoChange with the feed asked for; any other non-200 code is Failed, both
            // without reading a body.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResult(ParseResult.Status.NoChange, feed);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new ParseResult(ParseResult.Status.Failed, feed);
            }
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces processed, getName gives local names, so content:encoded or dc:date
            // reach readField as encoded and date, and accepts can check getNamespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            // nextTag skips the prolog to the root element; a document of another kind is Failed
            // before any item is read.
            if (parser.nextTag() != XmlPullParser.START_TAG || !accepts(parser)) {
                return new ParseResult(ParseResult.Status.Failed, feed);
            }
            Feed result = new Feed();
            result.setFeedId(feed.getFeedId());
            result.setLink(feed.getLink());
            FeedItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                // The event type is tested first, as name is null for text events; after the
                // continue, only start tags reach the equals calls.
                if (event == XmlPullParser.END_TAG && item != null && name.equals(itemTag)) {
                    result.getFeedItems().add(item);
                    item = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if (name.equals(itemTag)) {
                    item = new FeedItem();
                } else if (item != null) {
                    // Fields read with text leave the parser on their end tag, so the loop resumes
                    // after them.
                    readField(parser, name, item);
                } else if (name.equals("title") && result.getTitle() == null) {
                    result.setTitle(text(parser));
                }
            }
            return new ParseResult(ParseResult.Status.Success, result);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return new ParseResult(ParseResult.Status.Failed, feed);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Unknown names are ignored; the main loop then steps into their children, which are matched
     * by name like direct ones.
     */
    private static void readField(XmlPullParser parser, String name, FeedItem item) throws Exception {
        switch (name) {
            case "title":
                item.setTitle(text(parser));
                break;
            case "link":
                // Attributes are read before text, which moves off the start tag. A link with no
                // href uses its text; rel=enclosure becomes the enclosure; otherwise an href is
                // kept if none is set yet or if rel is alternate.
                String href = attribute(parser, "href");
                String rel = attribute(parser, "rel");
                if (href == null) {
                    item.setLink(text(parser));
                } else if ("enclosure".equals(rel)) {
                    enclosure(parser, item, href);
                } else if (item.getLink() == null || "alternate".equals(rel)) {
                    item.setLink(href);
                }
                break;
            // Summary text is kept only when nothing is set, while encoded and content always
            // overwrite, so full content wins in either order.
            case "description":
            case "summary":
                if (item.getDescription() == null) {
                    item.setDescription(text(parser));
                }
                break;
            case "encoded":
            case "content":
                item.setDescription(text(parser));
                break;
            case "pubDate":
            case "published":
            case "updated":
            case "date":
                // The first of these that parses wins; an unreadable one leaves null, so a later
                // element can still fill it.
                if (item.getPubDate() == null) {
                    item.setPubDate(date(text(parser)));
                }
                break;
            case "guid":
            case "id":
                item.setGuid(text(parser));
                break;
            case "enclosure":
                String url = attribute(parser, "url");
                // The address comes from url, or failing that resource; type and length come from
                // the same start tag.
                enclosure(parser, item, url != null ? url : attribute(parser, "resource"));
                break;
            case "duration":
                item.setEnclosureDuration(seconds(text(parser)));
                break;
        }
    }

    private static void enclosure(XmlPullParser parser, FeedItem item, String link) {
        item.setEnclosureLink(link);
        item.setEnclosureType(attribute(parser, "type"));
        String length = attribute(parser, "length");
        try {
            item.setEnclosureLength(length == null ? null : Long.valueOf(length.trim()));
        } catch (NumberFormatException e) {
            item.setEnclosureLength(null);
        }
    }

    /** An attribute by local name, in any namespace. */
    private static String attribute(XmlPullParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    /** The text of the current element, nested elements' text included; leaves the parser on its end tag. */
    private static String text(XmlPullParser parser) throws Exception {
        StringBuilder sb = new StringBuilder();
        // depth counts open elements, starting at 1 for the current one, so the loop ends on its
        // own end tag.
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            }
        }
        return sb.toString().trim();
    }

    static Date date(String value) {
        for (String format : DATE_FORMATS) {
            try {
                // Locale.US makes English day and month names parse on any device locale.
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** "3600", "59:59" or "1:02:03" as seconds. */
    static Integer seconds(String value) {
        try {
            int seconds = 0;
            // Each part multiplies the sum by 60: 1:02:03 gives (1*60+2)*60+3 = 3723.
            for (String part : value.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException e) {
            // Empty or non-numeric parts give null.
            return null;
        }
    }
}
