package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Feeds and their metadata as the list last loaded them, and the FeedQuery modules' queries. */
public class FeedCache {
    public List<Feed> feeds = new ArrayList<Feed>();
    public Hashtable<Long, Feed> feedsById = new Hashtable<Long, Feed>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
    private final ApplicationContext appContext;

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The metadata query (a where clause over FeedItem) of a FeedQuery module, or null. */
    public String getQuery(long moduleId) {
        if (appContext.metadata.MetadataModuleFeedSqls != null) {
            for (MetadataModuleFeedSql feedSql : appContext.metadata.MetadataModuleFeedSqls) {
                if (feedSql.ModuleId == moduleId) {
                    return feedSql.Query;
                }
            }
        }
        return null;
    }

    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        String query = getQuery(module.getModuleId());
        if (query == null) {
            return new ArrayList<FeedItem>();
        }
        return appContext.database.getFeedItemsWhere(query, null, limit, offset);
    }
}
