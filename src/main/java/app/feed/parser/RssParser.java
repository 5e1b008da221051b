/*
 * Reads RSS documents: the root only has to be named rss, in any namespace, and each item element
 * is an item.
 */
package app.feed.parser;

import com.appyet.context.ApplicationContext;

import org.xmlpull.v1.XmlPullParser;

/** RSS 2.0 (and 0.9x): root rss, items item. */
public class RssParser extends FeedParser {
    public RssParser(ApplicationContext appContext) {
        super(appContext, "item");
    }

    @Override
    boolean accepts(XmlPullParser parser) {
        return parser.getName().equals("rss");
    }
}
