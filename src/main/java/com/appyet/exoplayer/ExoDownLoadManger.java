/*
 * Builds the one DownloadManager and its DownloadTracker and keeps them in a static field. init
 * must run before getSingle, which returns null until then; calling init again replaces both. The
 * download index and the SimpleCache share one StandaloneDatabaseProvider, and the cache uses a
 * NoOpCacheEvictor, so downloaded data is not evicted.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The app's one download manager (created by ApplicationContext.onCreate): enclosures are kept in
 * a cache under files/downloads, the manager runs without any network requirement.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"),
                new NoOpCacheEvictor(), databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, cache,
                new DefaultHttpDataSource.Factory(), Runnable::run);
        downloadManager.setRequirements(new Requirements(0));
        // The tracker is built before resumeDownloads, so its listener is registered before the
        // manager restarts any stored download.
        downloadTracker = new DownloadTracker(context, downloadManager);
        downloadManager.resumeDownloads();
    }

    public static void init(Context context) {
        // Keeps the application context, not the caller's, so the singleton holds no activity.
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
