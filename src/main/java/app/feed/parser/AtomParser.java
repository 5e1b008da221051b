package app.feed.parser;

import com.appyet.context.ApplicationContext;

import org.xmlpull.v1.XmlPullParser;

/** Atom 1.0: root feed in the Atom namespace, items entry. */
public class AtomParser extends FeedParser {
    public AtomParser(ApplicationContext appContext) {
        super(appContext, "entry");
    }

    @Override
    boolean accepts(XmlPullParser parser) {
        return parser.getName().equals("feed") && "http://www.w3.org/2005/Atom".equals(parser.getNamespace());
    }
}
