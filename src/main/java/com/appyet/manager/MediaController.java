package com.appyet.manager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/**
 * The bottom bar of the main screen and the download actions on a feed item.
 */
public class MediaController {
    private final ApplicationContext appContext;
    /** Set by MainActivity while it exists. */
    public MainActivity host;

    public MediaController(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void hidePlayerBar() {
        if (host != null) {
            host.setBottomBarShown(false);
        }
    }

    public void showPlayerBar() {
        if (host != null) {
            host.setBottomBarShown(true);
        }
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), 1);
    }

    public void resumeDownload(FeedItem item) {
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        if (download != null && download.state == Download.STATE_FAILED) {
            // The manager keeps a failed download failed until its request is added again.
            ExoDownLoadManger.getSingle().getDownloadManager().addDownload(download.request);
        } else {
            ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
        }
    }

    public void deleteDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(item.getFeedItemId().toString());
    }
}
