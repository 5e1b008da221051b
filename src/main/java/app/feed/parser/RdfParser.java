/*
 * Reads RSS 1.0 documents: accepts a root named RDF only in the RDF namespace, and treats each
 * item element as a feed item.
 */
package app.feed.parser;

import com.appyet.context.ApplicationContext;

import org.xmlpull.v1.XmlPullParser;

/** RSS 1.0 (RDF): root rdf:RDF, items item. */
public class RdfParser extends FeedParser {
    public RdfParser(ApplicationContext appContext) {
        super(appContext, "item");
    }

    @Override
    boolean accepts(XmlPullParser parser) {
        return parser.getName().equals("RDF")
                && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(parser.getNamespace());
    }
}
