/*
 * Runs RssParser, AtomParser and RdfParser against sample documents served over HTTP by
 * feed_server.py on a free local port. It then runs a module sync through the app's SyncService
 * and checks what is stored and the refresh broadcast. Each parser is also given a document in
 * another format, or a path that is not served, and must return Failed. The server process is
 * started once for the class and stopped after the last test.
 */
package app.feed.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import testsupport.Stubs;

/** The three parsers and a sync, against the feed stand-in (stubs/feed_server.py) on a free port. */
@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    private static Process server;
    /**
     * Picked at class start; feed() builds every request address from it.
     */
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = Stubs.freePort();
        server = Stubs.start("feed_server.py", port);
    }

    @AfterClass
    public static void stopServer() {
        Stubs.stop(server);
    }

    private static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    private static Feed feed(String name) {
        Feed feed = new Feed();
        // Only the link is set; the test picks the parser itself, so the feed's type field plays
        // no part here.
        feed.setLink("http://127.0.0.1:" + port + "/" + name);
        return feed;
    }

    private static String utc(java.util.Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Formats in UTC to the minute, so the expected strings hold in any time zone the tests
        // run in.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    @Test
    public void rssReadsItemsAndEnclosures() {
        ParseResult result = new RssParser(app()).parse(feed("podcast.xml"));
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals("Weekly Talk", result.getFeed().getTitle());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals(5, items.size());
        FeedItem first = items.get(0);
        assertEquals("Episode 1: Getting started", first.getTitle());
        // The expected link keeps port 8765 whatever port served the request, so it is read from
        // the document text and not built from the request address.
        assertEquals("http://127.0.0.1:8765/podcast/1", first.getLink());
        assertEquals("podcast-1", first.getGuid());
        assertEquals("The first episode.", first.getDescription());
        assertEquals("2024-05-13 06:00", utc(first.getPubDate()));
        assertEquals("http://127.0.0.1:8765/media/sample.mp3", first.getEnclosureLink());
        // The media URL of an item with an enclosure equals the enclosure link.
        assertEquals("http://127.0.0.1:8765/media/sample.mp3", first.getMediaUrl().toString());
        assertEquals("audio/mpeg", first.getEnclosureType());
        assertEquals(Long.valueOf(200160), first.getEnclosureLength());
        assertEquals(Integer.valueOf(12), first.getEnclosureDuration());
        assertEquals(Integer.valueOf(12), items.get(2).getEnclosureDuration());
        // The fourth item has no media URL, so getMediaUrl returns null rather than an empty
        // value.
        assertNull(items.get(3).getMediaUrl());
        assertEquals(6, new RssParser(app()).parse(feed("news.xml")).getFeed().getFeedItems().size());
        // tech.xml is the Atom document read in atomReadsEntries, so RssParser fails on it;
        // missing.xml is not a served document and fails too.
        assertEquals(ParseResult.Status.Failed, new RssParser(app()).parse(feed("tech.xml")).getStatus());
        assertEquals(ParseResult.Status.Failed, new RssParser(app()).parse(feed("missing.xml")).getStatus());
    }

    @Test
    public void atomReadsEntries() {
        ParseResult result = new AtomParser(app()).parse(feed("tech.xml"));
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals("Tech Notes", result.getFeed().getTitle());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals(6, items.size());
        assertEquals("Faster builds with caching", items.get(0).getTitle());
        assertEquals("http://127.0.0.1:8765/tech/1", items.get(0).getLink());
        assertEquals("urn:tech:1", items.get(0).getGuid());
        assertEquals("2024-05-01 07:00", utc(items.get(0).getPubDate()));
        assertEquals("Cache what does not change between builds.", items.get(0).getDescription());
        // The fifth entry's description keeps its HTML markup as text.
        assertEquals("<p>Pick text colours that read on the background.</p>", items.get(4).getDescription());
        // news.xml is RSS, so the Atom parser fails on it.
        assertEquals(ParseResult.Status.Failed, new AtomParser(app()).parse(feed("news.xml")).getStatus());
    }

    @Test
    public void rdfReadsItems() {
        ParseResult result = new RdfParser(app()).parse(feed("science.xml"));
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals("Science Digest", result.getFeed().getTitle());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals(5, items.size());
        assertEquals("Comet visible at dawn", items.get(0).getTitle());
        assertEquals("http://127.0.0.1:8765/science/1", items.get(0).getLink());
        assertEquals("2024-04-20 05:00", utc(items.get(0).getPubDate()));
        assertEquals("Look east an hour before sunrise.", items.get(0).getDescription());
        assertEquals(ParseResult.Status.Failed, new RdfParser(app()).parse(feed("news.xml")).getStatus());
        // Neither the RSS nor the Atom document is accepted by the RDF parser.
        assertEquals(ParseResult.Status.Failed, new RdfParser(app()).parse(feed("tech.xml")).getStatus());
    }

    private static List<Intent> refreshes(ApplicationContext app) {
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only the app's refresh broadcasts out of everything the shadow application
            // recorded.
            if (app.refreshAction.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void syncStoresItemsOnceAndBroadcasts() throws Exception {
        ApplicationContext app = app();
        // Stored feeds point at port 8765; replace() rewrites each link to this class's port so
        // that the sync reaches the server started here.
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = replace(Link, ':8765/', ?)",
                new Object[]{":" + port + "/"});
        for (int run = 1; run <= 2; run++) {
            // force is true so that the second run starts even if the first has not yet been
            // counted as finished.
            app.syncService.syncModule(2L, true);
            // Polls up to 200 times 50 ms, about 10 s, for the run-th broadcast; SyncService sends
            // it in a finally block after the last feed, so it marks the end of that sync.
            for (int i = 0; i < 200 && refreshes(app).size() < run; i++) {
                Thread.sleep(50);
            }
            assertEquals(run, refreshes(app).size());
            // The count is already zero because the service decrements it before it sends the
            // broadcast.
            assertEquals(0, app.getActiveSyncCount());
            // Atom 6 + RDF 5 items, stored once however often the module syncs
            assertEquals(11, app.database.getModuleFeedItems(2L, 50, 0).size());
            // Every stored item starts unread, so the unread count equals the stored count on both
            // runs.
            assertEquals(11, app.database.getUnreadCount(2L));
        }
        // Module 1 stays empty because syncModule(2) loads only module 2's feeds.
        assertEquals(0, app.database.getModuleFeedItems(1L, 50, 0).size());
        // The broadcast is addressed to the app's own package.
        assertEquals(app.getPackageName(), refreshes(app).get(0).getPackage());
        // With a limit of 1, the first row in module 2's order is expected to be the newest Atom
        // entry.
        FeedItem newest = app.database.getModuleFeedItems(2L, 1, 0).get(0);
        assertEquals("Range requests explained", newest.getTitle());
        // The loaded item carries its Feed, here the feed with id 2.
        assertEquals(Long.valueOf(2), newest.getFeed().getFeedId());
        assertTrue(newest.getFeedItemId() > 0);
    }
}
