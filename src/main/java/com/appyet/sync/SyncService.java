package com.appyet.sync;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.feed.parser.AtomParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;
import app.util.ErrorLogger;

/**
 * Fetches the active feeds on a background thread with the parser of each feed's type, stores the
 * new items, and sends the appContext.refreshAction broadcast when a sync ends.
 */
public class SyncService {
    private final ApplicationContext appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger activeSyncs = new AtomicInteger();

    public SyncService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Syncs queued or running. */
    public int getActiveSyncCount() {
        return activeSyncs.get();
    }

    /** Syncs every active feed; with force false nothing starts while another sync is under way. */
    public void syncAll(boolean force) {
        sync(null, force);
    }

    /** Syncs the feeds of one module; force as in syncAll. */
    public void syncModule(Long moduleId, boolean force) {
        sync(moduleId, force);
    }

    private void sync(final Long moduleId, boolean force) {
        if (!force && activeSyncs.get() > 0) {
            return;
        }
        activeSyncs.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Feed feed : appContext.database.getSyncFeeds(moduleId)) {
                        syncFeed(feed);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    activeSyncs.decrementAndGet();
                    appContext.sendBroadcast(new Intent(appContext.refreshAction).setPackage(appContext.getPackageName()));
                }
            }
        });
    }

    /** Fetches one feed and stores its new items; returns how many were added. */
    public int syncFeed(Feed feed) {
        ParseResult result;
        if (feed.getFeedType() == Feed.FeedTypeEnum.ATOM) {
            result = new AtomParser(appContext).parse(feed);
        } else if (feed.getFeedType() == Feed.FeedTypeEnum.RDF) {
            result = new RdfParser(appContext).parse(feed);
        } else {
            result = new RssParser(appContext).parse(feed);
        }
        if (result.getStatus() != ParseResult.Status.Success) {
            return 0;
        }
        List<FeedItem> items = result.getFeed().getFeedItems();
        for (FeedItem item : items) {
            prepareFeedItem(feed, item);
        }
        return processFeedItems(items, true);
    }

    /** Gives a parsed item its feed, a Guid, a date and a thumbnail (the description's first image). */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getTitle() == null) {
            item.setTitle("");
        }
        if (item.getGuid() == null) {
            item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
        }
        if (item.getPubDate() == null) {
            item.setPubDate(new Date());
        }
        if (item.getThumbnail() == null) {
            List<String> images = item.getImages();
            item.setThumbnail(images.isEmpty() ? null : images.get(0));
        }
    }

    /** With store true, stores the items not stored yet (see Database.addFeedItems); returns how many. */
    public int processFeedItems(List<FeedItem> items, boolean store) {
        return store ? appContext.database.addFeedItems(items) : 0;
    }
}
