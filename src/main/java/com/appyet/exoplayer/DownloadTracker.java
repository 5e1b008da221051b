/*
 * Keeps an in-memory map from media address to ExoPlayer Download. The constructor fills it from
 * the manager's download index and registers a listener on the same manager to keep it current.
 * Completed downloads and removals broadcast the application's refresh action, and removals also
 * ask the main screen to redraw its bottom bar. download() puts a queued entry into the map before
 * handing the request to the manager, so readers see it before the manager reports any change.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util.ErrorLogger;

/** The downloads by media address: read from the download index at start, then kept up to date by the manager's listener. */
public class DownloadTracker {
    private final Context context;
    private final DownloadManager downloadManager;
    /**
     * Keyed by request.uri, which download() sets to the item's media address, so
     * getDownload(item.getMediaUrl()) finds the entry. Each address holds only the last Download
     * reported for it.
     */
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<Uri, Download>();

    DownloadTracker(Context context, DownloadManager downloadManager) {
        this.context = context;
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
                // Only completion broadcasts; progress and other state changes update the map
                // without telling any screen.
                if (download.state == Download.STATE_COMPLETED) {
                    sendRefresh();
                }
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
                refreshBottomBar();
                sendRefresh();
            }
        });
        // try-with-resources closes the cursor. An exception while reading is logged, and the
        // tracker keeps the entries read so far, with the listener already in place.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public Download getDownload(Uri mediaUrl) {
        // ConcurrentHashMap rejects null keys, so a null address must return null here instead of
        // reaching get.
        return mediaUrl == null ? null : downloads.get(mediaUrl);
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map rather than a copy, so later listener updates show through to the
        // caller.
        return downloads;
    }

    /**
     * Starts downloading mediaUrl as a progressive stream; the request id is the feed item id, the
     * data the title. It is listed at once as queued, so the sheet and the bottom bar see it.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri mediaUrl, String extension,
                         RenderersFactory renderersFactory) {
        DownloadRequest request = new DownloadRequest.Builder(id, mediaUrl).setData(Util.getUtf8Bytes(title == null ? "" : title)).build();
        long now = System.currentTimeMillis();
        // Entry with state queued, start and update times both now, content length -1 for unknown,
        // and no stop or failure reason. The manager's first change report for this request
        // replaces it under the same key.
        downloads.put(mediaUrl, new Download(request, Download.STATE_QUEUED, now, now, -1,
                Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE));
        downloadManager.addDownload(request);
    }

    /** A Download list on screen reloads on it. */
    private void sendRefresh() {
        // Requires the application object to be an ApplicationContext. setPackage keeps the
        // broadcast inside this app.
        ApplicationContext appContext = (ApplicationContext) context.getApplicationContext();
        appContext.sendBroadcast(new Intent(appContext.refreshAction).setPackage(appContext.getPackageName()));
    }

    private void refreshBottomBar() {
        ApplicationContext appContext = (ApplicationContext) context.getApplicationContext();
        // Both links may be null while no MainActivity is attached, and in that case nothing is
        // redrawn.
        if (appContext.mediaController != null && appContext.mediaController.host != null) {
            appContext.mediaController.host.refreshBottomBar();
        }
    }
}
