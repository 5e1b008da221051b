/*
 * Robolectric tests of the Database, each run against the seven items that setUp adds to the first
 * feed. The tests call Database methods directly and read results back as strings of item numbers
 * through titles, so "765" means Item 7, Item 6, Item 5 in that order. Some tests also flip
 * app.settings values, such as sort order and hide-read, which change what the same query returns,
 * and one reads through app.feedCache to run a module's stored query.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedQuery;

/** Paging, sort order, hide-read, delete and undo, search and where clauses of the database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private ApplicationContext app;
    private Database db;
    /**
     * Keeps the added FeedItem objects so tests can reach them by index: index 0 is Item 1 and
     * index 6 is Item 7.
     */
    private final List<FeedItem> items = new ArrayList<FeedItem>();

    /** Items "Item 1" (oldest) to "Item 7" (newest) in feed 1 (module News); Item 3 has an enclosure. */
    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        db = app.database;
        Feed feed = db.getFeeds().get(0);
        for (int i = 1; i <= 7; i++) {
            FeedItem item = new FeedItem();
            item.setFeed(feed);
            item.setGuid("g" + i);
            item.setTitle("Item " + i);
            item.setLink("http://example.invalid/" + i);
            // Items 2, 4 and 6 mention bananas, which the search test expects back as "642".
            item.setDescription(i % 2 == 0 ? "about bananas" : "about apples");
            // Each item is one day later than the one before, so Item 7 is the newest and the
            // default order is 7 down to 1.
            item.setPubDate(new Date(1700000000000L + i * 86400000L));
            if (i == 3) {
                item.setEnclosureLink("http://127.0.0.1:8765/media/sample.mp3");
            }
            items.add(item);
        }
        assertEquals(7, db.addFeedItems(items));
        // Adding the same seven guids again inserts nothing, which proves duplicates are skipped.
        assertEquals(0, db.addFeedItems(items));
    }

    private static String titles(List<FeedItem> list) {
        StringBuilder sb = new StringBuilder();
        for (FeedItem item : list) {
            // Cuts the five-character "Item " prefix, leaving just the number.
            sb.append(item.getTitle().substring(5));
        }
        return sb.toString();
    }

    @Test
    public void importIsIdempotent() {
        // Importing the metadata again must not add anything: there are still 8 modules and 4
        // feeds.
        db.importMetadata(app.metadata);
        assertEquals(8, db.getModules().size());
        assertEquals("Feed", db.getModules().get(0).getType());
        assertEquals("Forum", db.getModule(8).getName());
        assertEquals(4, db.getFeeds().size());
        db.setModuleActive(1L, false);
        // With module 1 inactive, cleanUp drops that module and all of its items, and every item
        // from setUp is in that module.
        db.cleanUp();
        assertEquals(7, db.getModules().size());
        assertEquals(0, db.getAllFeedItems(50, 0).size());
    }

    @Test
    public void pagesSortsAndHidesRead() {
        // Pages of three, newest first: offset 0 gives 7,6,5; offset 3 gives 4,3,2; offset 6 gives
        // only 1.
        assertEquals("765", titles(db.getModuleFeedItems(1L, 3, 0)));
        assertEquals("432", titles(db.getModuleFeedItems(1L, 3, 3)));
        assertEquals("1", titles(db.getModuleFeedItems(1L, 3, 6)));
        app.settings.setArticleSortOrder(1);
        // Sort order 1 puts the oldest first.
        assertEquals("123", titles(db.getAllFeedItems(3, 0)));
        app.settings.setArticleSortOrder(0);
        // Item 7 becomes read and Item 6 starred; with hide-read on, Item 7 drops out of the
        // module list.
        db.setFeedItemRead(items.get(6), true);
        db.setFeedItemStar(items.get(5).getFeedItemId(), true);
        app.settings.setHideRead(true);
        assertEquals("654321", titles(db.getModuleFeedItems(1L, 50, 0)));
        app.settings.setHideRead(false);
        List<FeedItem> all = db.getModuleFeedItems(1L, 50, 0);
        assertEquals("7654321", titles(all));
        assertTrue(all.get(0).getIsRead() && all.get(1).getIsStar());
        // Seven items with one read leaves six unread.
        assertEquals(6, db.getUnreadCount(1L));
        FeedQuery group = new FeedQuery();
        group.Items = Collections.singletonList(1L);
        // A FeedQuery whose Items holds 1 returns all seven items.
        assertEquals(7, db.getFeedQueryItems(group, 50, 0).size());
    }

    @Test
    public void deletesAndUndoes() {
        // Deleting hides Item 7 from the module list, and undeleting brings it back.
        db.setFeedItemDeleted(items.get(6), true);
        assertEquals("654321", titles(db.getModuleFeedItems(1L, 50, 0)));
        db.setFeedItemDeleted(items.get(6), false);
        assertEquals("7654321", titles(db.getModuleFeedItems(1L, 50, 0)));
        List<FeedItem> two = Arrays.asList(items.get(0), null, items.get(1));
        // The null entry is skipped, so only Items 1 and 2 are counted, on delete and on undo
        // alike.
        assertEquals(2, db.setFeedItemsDeleted(two, true));
        assertEquals("76543", titles(db.getAllFeedItems(50, 0)));
        assertEquals(2, db.setFeedItemsDeleted(two, false));
        assertEquals("7654321", titles(db.getAllFeedItems(50, 0)));
    }

    @Test
    public void searchesAndRunsWhereClauses() {
        assertEquals("642", titles(db.searchFeedItems("banana", 50, 0)));
        assertEquals("5", titles(db.searchFeedItems("Item 5", 50, 0)));
        // A raw where clause, limited to the listed ids: of Items 3 and 4, only Item 3 has an
        // enclosure.
        String given = "EnclosureLink is not null AND IsDeleted = 0";
        assertEquals("3", titles(db.getFeedItemsWhere(given, Arrays.asList(items.get(2).getFeedItemId(),
                items.get(3).getFeedItemId()), 50, 0)));
        // An empty id list gives no rows at all.
        assertEquals(0, db.getFeedItemsWhere(given, new ArrayList<Long>(), 50, 0).size());
        // FeedQuery module 3 runs the metadata's "IsRead = 0"
        db.markFeedItemsRead(Arrays.asList(null, items.get(0)));
        // Item 1 was just marked read and the null entry skipped, so the unread-only query returns
        // Items 7 to 2.
        assertEquals("765432", titles(app.feedCache.queryFeedItems(db.getModule(3), 50, 0)));
        // Marks read every item that module 3's query matches, which leaves that query empty and
        // its unread count at 0.
        db.markReadByQuery(app.feedCache.getQuery(3));
        assertEquals(0, app.feedCache.queryFeedItems(db.getModule(3), 50, 0).size());
        assertEquals(0, db.getUnreadCount(3));
        db.setEnclosurePosition(items.get(2).getFeedItemId(), 30);
        // The position is written only to the database; the reload skips the null entry and
        // returns the stored Item 3, which now differs from the in-memory copy until applyChange
        // copies the change across.
        FeedItem stored = db.reloadFeedItems(Arrays.asList(null, items.get(2))).get(0);
        assertTrue(!stored.compare(items.get(2), app));
        items.get(2).applyChange(stored);
        assertTrue(stored.compare(items.get(2), app));
        assertEquals(Integer.valueOf(30), items.get(2).getEnclosureCurrentPosition());
    }
}
