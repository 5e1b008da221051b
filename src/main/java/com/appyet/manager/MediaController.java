package com.appyet.manager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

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
        // interim: Downloads of enclosures: download, pause, resume, delete, progress, the Download list
    }

    public void resumeDownload(FeedItem item) {
        // interim: Downloads of enclosures: download, pause, resume, delete, progress, the Download list
    }

    public void deleteDownload(FeedItem item) {
        // interim: Downloads of enclosures: download, pause, resume, delete, progress, the Download list
    }
}
