/*
 * SQLite store in feeds.db, schema version 1, holding modules, feeds and feed items.
 * importMetadata seeds modules and feeds by Guid, and addFeedItems stores new items by Guid or
 * link. Item lists are built by page, which wraps a caller's where clause with the deleted, read
 * and sort rules and adds LIMIT and OFFSET. read turns rows into FeedItem objects and attaches
 * each one's Feed from a fresh load of all feeds. moduleWhere maps a module's type to a where
 * clause that both the unread count and mark-module-read use.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.feed.model.FeedQuery;

/**
 * The app's SQLite store: tables Module, Feed and FeedItem. Item lists leave out deleted items,
 * leave out read items while settings.isHideRead(), and sort by PubDate as
 * settings.getArticleSortOrder() says (0 newest first, 1 oldest first).
 */
public class Database extends SQLiteOpenHelper {
    /**
     * The constant ends in WHERE so callers append a condition. Its column order is the index
     * order read() uses, so both must change together.
     */
    private static final String ITEM_COLUMNS = "SELECT FeedItemId, FeedId, Guid, Title, Link, Description, Thumbnail,"
            + " PubDate, IsRead, IsStar, IsDeleted, EnclosureLink, EnclosureType, EnclosureLength, EnclosureDuration,"
            + " EnclosureCurrentPosition FROM FeedItem WHERE ";
    /**
     * Needs exactly one bound argument, the module id.
     */
    private static final String MODULE_FEEDS = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    private final Context context;

    public Database(Context context) {
        super(context, "feeds.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId and FeedId are not autoincremented; importMetadata takes them from the
        // metadata.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT,"
                + " JsonData TEXT, Link TEXT, IsActive INTEGER, SortOrder INTEGER)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " ImageLink TEXT, FeedType TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT,"
                + " Title TEXT, Link TEXT, Description TEXT, Thumbnail TEXT, PubDate INTEGER, IsRead INTEGER DEFAULT 0,"
                + " IsStar INTEGER DEFAULT 0, IsDeleted INTEGER DEFAULT 0, EnclosureLink TEXT, EnclosureType TEXT,"
                + " EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER)");
        // This index serves the FeedId plus Guid duplicate checks in addFeedItems.
        db.execSQL("CREATE INDEX FeedItemGuid ON FeedItem (FeedId, Guid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private ApplicationContext app() {
        // The cast assumes the application object is ApplicationContext. Settings are read through
        // it on every call, so a changed sort or hide-read setting applies to the next page.
        return (ApplicationContext) context.getApplicationContext();
    }

    /** Writes the metadata's modules and feeds that are not stored yet (matched by Guid). */
    public void importMetadata(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // order counts every metadata module, inserted or not, so SortOrder matches the
            // position in the metadata list. For example, with modules A, B and C where B is
            // already stored, A gets 0 and C gets 2.
            int order = 0;
            for (MetadataModule m : metadata.MetadataModules) {
                // Matching is by Guid only. A module already stored keeps its stored name, layout
                // and active flag.
                if (count(db, "SELECT COUNT(*) FROM Module WHERE Guid = ?", m.Guid) == 0) {
                    ContentValues v = new ContentValues();
                    v.put("ModuleId", m.Id);
                    v.put("Guid", m.Guid);
                    v.put("Name", m.Name);
                    v.put("Type", m.Type);
                    v.put("Layout", m.Layout);
                    v.put("JsonData", m.JsonData);
                    v.put("Link", m.Link);
                    v.put("IsActive", m.IsActive);
                    v.put("SortOrder", order);
                    db.insert("Module", null, v);
                }
                order++;
            }
            // The feed list may be absent from the metadata; the module list is iterated without a
            // null check.
            if (metadata.MetadataModuleFeeds != null) {
                for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                    if (count(db, "SELECT COUNT(*) FROM Feed WHERE Guid = ?", f.Guid) == 0) {
                        ContentValues v = new ContentValues();
                        v.put("FeedId", f.Id);
                        v.put("ModuleId", f.ModuleId);
                        v.put("Guid", f.Guid);
                        v.put("Title", f.Title);
                        v.put("Link", f.Link);
                        v.put("FeedType", f.FeedType);
                        db.insert("Feed", null, v);
                    }
                }
            }
            // Without this call, endTransaction rolls back every insert, so a failure partway
            // stores none of them.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static long count(SQLiteDatabase db, String sql, String... args) {
        return DatabaseUtils.longForQuery(db, sql, args);
    }

    // ---- modules and feeds

    /** Active modules in metadata order. */
    public List<Module> getModules() {
        return modules("IsActive = 1");
    }

    public Module getModule(long moduleId) {
        // Returns null when no row has this id.
        List<Module> modules = modules("ModuleId = ?", String.valueOf(moduleId));
        return modules.isEmpty() ? null : modules.get(0);
    }

    private List<Module> modules(String where, String... args) {
        List<Module> list = new ArrayList<Module>();
        // where is placed into the SQL text, and its ? placeholders are bound from args. Results
        // follow metadata order through SortOrder.
        Cursor c = getReadableDatabase().rawQuery("SELECT ModuleId, Guid, Name, Type, Layout, JsonData, Link, IsActive"
                + " FROM Module WHERE " + where + " ORDER BY SortOrder", args);
        try {
            while (c.moveToNext()) {
                Module m = new Module();
                m.ModuleId = c.getLong(0);
                m.Guid = c.getString(1);
                m.Name = c.getString(2);
                m.Type = c.getString(3);
                m.Layout = c.getString(4);
                m.JsonData = c.getString(5);
                m.Link = c.getString(6);
                m.IsActive = c.getInt(7) != 0;
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void setModuleActive(Long moduleId, boolean active) {
        ContentValues v = new ContentValues();
        // The boolean is stored as 1 or 0, which the IsActive = 1 filters rely on.
        v.put("IsActive", active);
        updateModule(moduleId, v);
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues v = new ContentValues();
        v.put("Layout", layout);
        updateModule(moduleId, v);
    }

    private void updateModule(Long moduleId, ContentValues v) {
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Drops the items of the feeds of inactive modules. */
    public void cleanUp() {
        // Only the items are deleted; the feeds and inactive modules stay.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN"
                + " (SELECT ModuleId FROM Module WHERE IsActive = 0))");
    }

    public List<Feed> getFeeds() {
        return feeds("1 = 1");
    }

    /** The feeds of active modules, or of the module moduleId (when not null and active): what a sync fetches. */
    public List<Feed> getSyncFeeds(Long moduleId) {
        String where = "ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 1)";
        // With a null moduleId, every active module's feeds are returned. With an id, the result
        // is that module's feeds, or an empty list if the module is inactive.
        return moduleId == null ? feeds(where) : feeds(where + " AND ModuleId = ?", String.valueOf(moduleId));
    }

    private List<Feed> feeds(String where, String... args) {
        List<Feed> list = new ArrayList<Feed>();
        Cursor c = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Guid, Title, Link, ImageLink, FeedType"
                + " FROM Feed WHERE " + where + " ORDER BY FeedId", args);
        try {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.FeedId = c.getLong(0);
                f.ModuleId = c.getLong(1);
                f.Guid = c.getString(2);
                f.Title = c.getString(3);
                f.Link = c.getString(4);
                f.ImageLink = c.getString(5);
                // A null FeedType reads as RSS. Other values are upper-cased so a lower-case
                // stored name matches its constant; an unknown name makes valueOf throw.
                f.FeedType = c.isNull(6) ? Feed.FeedTypeEnum.RSS : Feed.FeedTypeEnum.valueOf(c.getString(6).toUpperCase());
                list.add(f);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---- item pages

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        return page(MODULE_FEEDS, args(String.valueOf(moduleId)), limit, offset);
    }

    public List<FeedItem> getFeedQueryItems(FeedQuery feedQuery, long limit, long offset) {
        List<String> args = new ArrayList<String>();
        // A null or empty Items list becomes 0 = 1, which returns an empty page.
        return page(in("FeedId", feedQuery.Items, args), args, limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        return page("1 = 1", args(), limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped in % for a substring match. Any % or _ inside the term also acts as
        // a LIKE wildcard.
        String like = "%" + term + "%";
        return page("Title LIKE ? OR Description LIKE ?", args(like, like), limit, offset);
    }

    /** Items matching whereSql and, when ids is not null, having one of those ids. */
    public List<FeedItem> getFeedItemsWhere(String whereSql, List<Long> ids, long limit, long offset) {
        List<String> args = new ArrayList<String>();
        // The parentheses stop an OR inside whereSql from bypassing the id filter.
        String where = ids == null ? whereSql : "(" + whereSql + ") AND " + in("FeedItemId", ids, args);
        return page(where, args, limit, offset);
    }

    /** The stored copies of the items (nulls and in-memory items with a negative id are skipped). */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<Long>();
        for (FeedItem item : items) {
            // A preview's items (feed id -1) are numbered in memory only and are not stored.
            boolean preview = item != null && item.getFeed() != null && Long.valueOf(-1L).equals(item.getFeed().getFeedId());
            // Rows are reloaded only for items with a non-negative id outside a preview feed.
            if (item != null && item.FeedItemId != null && item.FeedItemId >= 0 && !preview) {
                ids.add(item.FeedItemId);
            }
        }
        List<FeedItem> result = new ArrayList<FeedItem>();
        // Ids are queried in chunks of 500 to stay within SQLite's bound-parameter limit; for
        // example, 1200 ids run three queries of 500, 500 and 200. read is called directly, so
        // deleted and read items come back too, in no set order.
        for (int i = 0; i < ids.size(); i += 500) {
            List<String> args = new ArrayList<String>();
            result.addAll(read(ITEM_COLUMNS + in("FeedItemId", ids.subList(i, Math.min(ids.size(), i + 500)), args), args));
        }
        return result;
    }

    /**
     * The list is mutable because page appends the LIMIT and OFFSET arguments to it.
     */
    private static List<String> args(String... values) {
        List<String> list = new ArrayList<String>();
        for (String value : values) {
            list.add(value);
        }
        return list;
    }

    /**
     * Adds one placeholder per id and appends the ids to args in the same order. For example, [4,
     * 7] gives "FeedId IN (?,?)" with args 4 and 7. An empty or null list gives 0 = 1 instead,
     * because IN () is not valid SQL.
     */
    private static String in(String column, List<Long> ids, List<String> args) {
        if (ids == null || ids.isEmpty()) {
            return "0 = 1";
        }
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < ids.size(); i++) {
            sb.append(i == 0 ? "?" : ",?");
            args.add(String.valueOf(ids.get(i)));
        }
        return sb.append(")").toString();
    }

    private List<FeedItem> page(String where, List<String> args, long limit, long offset) {
        ApplicationContext appContext = app();
        // The caller's condition is parenthesised so its ORs cannot bypass the IsDeleted filter.
        String sql = ITEM_COLUMNS + "IsDeleted = 0 AND (" + where + ")";
        if (appContext.settings.isHideRead()) {
            sql += " AND IsRead = 0";
        }
        // Any sort setting other than 1, including unexpected values, sorts newest first.
        String order = appContext.settings.getArticleSortOrder() == 1 ? " ASC" : " DESC";
        // FeedItemId breaks ties between equal dates, giving a stable order so consecutive pages
        // neither overlap nor skip rows.
        sql += " ORDER BY PubDate" + order + ", FeedItemId" + order + " LIMIT ? OFFSET ?";
        // These are appended after the where arguments because the LIMIT and OFFSET placeholders
        // come last in the SQL.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return read(sql, args);
    }

    private List<FeedItem> read(String sql, List<String> args) {
        // All feeds are loaded on each call so every row's FeedId maps to a Feed object. A row
        // whose feed is missing gets a null feed.
        Hashtable<Long, Feed> feeds = new Hashtable<Long, Feed>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.FeedId, feed);
        }
        List<FeedItem> list = new ArrayList<FeedItem>();
        Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        try {
            while (c.moveToNext()) {
                FeedItem i = new FeedItem();
                i.FeedItemId = c.getLong(0);
                i.feed = feeds.get(c.getLong(1));
                i.Guid = c.getString(2);
                i.Title = c.getString(3);
                i.Link = c.getString(4);
                i.Description = c.getString(5);
                i.Thumbnail = c.getString(6);
                // PubDate is stored as epoch milliseconds, matching getTime() in addFeedItems.
                i.PubDate = c.isNull(7) ? null : new Date(c.getLong(7));
                i.IsRead = c.getInt(8) != 0;
                i.IsStar = c.getInt(9) != 0;
                i.IsDeleted = c.getInt(10) != 0;
                i.EnclosureLink = c.getString(11);
                i.EnclosureType = c.getString(12);
                i.EnclosureLength = c.isNull(13) ? null : c.getLong(13);
                i.EnclosureDuration = c.isNull(14) ? null : c.getInt(14);
                i.EnclosureCurrentPosition = c.isNull(15) ? null : c.getInt(15);
                list.add(i);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The where clause (over FeedItem) of a module's items, or null for a module without items. */
    private String moduleWhere(long moduleId, List<String> args) {
        Module module = getModule(moduleId);
        if (module == null) {
            return null;
        }
        switch (module.Type) {
            case "Feed":
            case "Media":
                args.add(String.valueOf(moduleId));
                return MODULE_FEEDS;
            case "FeedGroup":
                // For FeedGroup, JsonData holds a FeedQuery whose Items are feed ids. If it parses
                // to null, the module is treated as having no items.
                FeedQuery feedQuery = new Gson().fromJson(module.JsonData, FeedQuery.class);
                return feedQuery == null ? null : in("FeedId", feedQuery.Items, args);
            case "FeedQuery":
                // For FeedQuery, the metadata query is used as is, with no arguments. If there is
                // no query, the result is null, so the unread count is 0 and nothing is marked
                // read.
                return app().feedCache.getQuery(moduleId);
            case "All":
                return "1 = 1";
            default:
                return null;
        }
    }

    /** Unread, not deleted items of a module (Feed, Media, FeedGroup, FeedQuery, All); 0 for others. */
    public int getUnreadCount(long moduleId) {
        List<String> args = new ArrayList<String>();
        String where = moduleWhere(moduleId, args);
        if (where == null) {
            return 0;
        }
        // The where clause is parenthesised after the fixed filters so its ORs stay grouped.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM FeedItem WHERE IsDeleted = 0"
                + " AND IsRead = 0 AND (" + where + ")", args.toArray(new String[0]));
    }

    // ---- item writes

    private int update(Long feedItemId, String column, Integer value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        // Returns the number of rows changed, which is 0 for an unknown id. A null value writes
        // NULL, which is how setEnclosurePosition can clear a position.
        return getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    public void setFeedItemDeleted(FeedItem item, boolean deleted) {
        update(item.FeedItemId, "IsDeleted", deleted ? 1 : 0);
    }

    /** Sets the deleted state of the items; returns how many rows changed. */
    public int setFeedItemsDeleted(List<FeedItem> items, boolean deleted) {
        return updateAll(items, "IsDeleted", deleted ? 1 : 0);
    }

    /**
     * Items that are null or have a null or negative id are skipped. All updates share one
     * transaction, so they commit together or not at all.
     */
    private int updateAll(List<FeedItem> items, String column, int value) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null && item.FeedItemId != null && item.FeedItemId >= 0) {
                    count += update(item.FeedItemId, column, value);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void setFeedItemStar(Long feedItemId, boolean star) {
        update(feedItemId, "IsStar", star ? 1 : 0);
    }

    public void setFeedItemRead(FeedItem item, boolean read) {
        update(item.FeedItemId, "IsRead", read ? 1 : 0);
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        update(feedItemId, "EnclosureCurrentPosition", position);
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        updateAll(items, "IsRead", 1);
    }

    /** Marks read the items matching a metadata query (a where clause over FeedItem). */
    public void markReadByQuery(String sql) {
        // sql is inserted as written. The IsRead = 0 guard means rows already read are not
        // rewritten.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0 AND (" + sql + ")");
    }

    public void markModuleRead(Long moduleId) {
        List<String> args = new ArrayList<String>();
        String where = moduleWhere(moduleId, args);
        if (where != null) {
            ContentValues v = new ContentValues();
            v.put("IsRead", 1);
            // Uses the same clause and args as getUnreadCount, so the module's count drops to 0
            // afterwards. Deleted items are marked read too.
            getWritableDatabase().update("FeedItem", v, where, args.toArray(new String[0]));
        }
    }

    /**
     * Stores the items not stored yet in their feed (same Guid, or same link); stored ones get
     * their id. Returns how many were added.
     */
    public int addFeedItems(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        db.beginTransaction();
        try {
            for (FeedItem i : items) {
                String feedId = String.valueOf(i.feed.FeedId);
                // If the item has a link, a stored row with the same Guid or the same link counts
                // as a duplicate; without a link, only the Guid is compared. The check is limited
                // to the item's own feed.
                long found = i.Link == null
                        ? count(db, "SELECT COUNT(*) FROM FeedItem WHERE FeedId = ? AND Guid = ?", feedId, i.Guid)
                        : count(db, "SELECT COUNT(*) FROM FeedItem WHERE FeedId = ? AND (Guid = ? OR Link = ?)",
                        feedId, i.Guid, i.Link);
                if (found > 0) {
                    continue;
                }
                ContentValues v = new ContentValues();
                v.put("FeedId", i.feed.FeedId);
                v.put("Guid", i.Guid);
                v.put("Title", i.Title);
                v.put("Link", i.Link);
                v.put("Description", i.Description);
                v.put("Thumbnail", i.Thumbnail);
                v.put("PubDate", i.PubDate == null ? null : i.PubDate.getTime());
                v.put("EnclosureLink", i.EnclosureLink);
                v.put("EnclosureType", i.EnclosureType);
                v.put("EnclosureLength", i.EnclosureLength);
                v.put("EnclosureDuration", i.EnclosureDuration);
                // insert returns the new row id, which is written back onto the item, or -1 if the
                // row was not inserted.
                i.FeedItemId = db.insert("FeedItem", null, v);
                added++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }
}
