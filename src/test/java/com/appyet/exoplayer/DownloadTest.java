package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Stubs.waitFor;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.roznama.records.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.ui.FeedArticleListFragment;
import app.feed.widget.MenuSheetView;
import testsupport.Stubs;

/** Downloads of the podcast's enclosure from the feed stand-in, through the article list's item sheet. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static Process server;
    private MainActivity activity;
    private ApplicationContext app;
    private DownloadTracker tracker;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Stubs.start("feed_server.py", 8765);
    }

    @AfterClass
    public static void stopServer() {
        Stubs.stop(server);
    }

    @Before
    public void openPodcastList() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
        // The tracker comes from the manager's singleton, so download state can carry from one
        // test to the next within the same run.
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        app.syncService.syncModule(5L, true);
        waitFor(() -> app.getActiveSyncCount() == 0, 30000);
        activity.openModule("Media", 5L, null, true, true);
        // position() is -1 until the episode row is found, so this waits for the list and for that
        // row.
        waitFor(() -> list() != null && position() > 0, 30000);
    }

    @Test
    public void downloadFromTheSheetCompletesAndIsListed() {
        // Goes back to the home to check that the Downloads tab starts empty, then switches to
        // News and reopens the podcast list.
        activity.onBackPressed();
        FeedArticleListFragment downloadsTab = homeTab("Downloads");
        waitFor(() -> downloadsTab.adapter != null && downloadsTab.loadTask == null, 30000);
        assertEquals(Arrays.asList(), ids(downloadsTab));
        homeTab("News");
        activity.openModule("Media", 5L, null, true, true);
        waitFor(() -> list() != null && position() > 0, 30000);

        assertEquals(Arrays.asList("Download"), sheet());
        click("Download");
        View bar = activity.findViewById(R.id.bottom_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bottom bar counts running downloads and shows "1 download" just after the click.
        assertEquals("1 download", ((TextView) bar).getText().toString());
        waitFor(() -> state() == Download.STATE_COMPLETED, 30000);
        assertEquals(100f, tracker.getDownload(item().getMediaUrl()).getPercentDownloaded(), 0.01f);
        // The download is looked up by media URL, but its request id is the feed item's id as a
        // string.
        assertEquals(item().getFeedItemId().toString(), tracker.getDownload(item().getMediaUrl()).request.id);
        waitFor(() -> item().DownloadState == Download.STATE_COMPLETED, 30000); // the row, from refreshVisibleItems
        assertEquals(100f, item().PercentDownloaded, 0.01f);
        assertEquals(Arrays.asList("Delete download"), sheet());

        // The id is read now because item() goes through the open list, which is gone after going
        // back.
        Long id = item().getFeedItemId();
        activity.onBackPressed();
        FeedArticleListFragment tabAgain = homeTab("Downloads");
        waitFor(() -> Arrays.asList(id).equals(ids(tabAgain)), 30000);

        // Clicking the bar opens a list whose DisplayType argument is "Download"; the wait lasts
        // until that list shows the finished item alone.
        bar.performClick(); // the Download list
        waitFor(() -> "Download".equals(list().getArguments().getString("DisplayType")) && list().adapter != null
                && Arrays.asList(id).equals(ids(list())), 30000);
        // Deleting from the download list must empty it.
        click("Delete download");
        waitFor(() -> ids(list()).isEmpty(), 30000);
    }

    @Test
    public void pauseResumeAndDelete() throws Exception {
        click("Download");
        waitFor(() -> state() == Download.STATE_DOWNLOADING, 30000);
        // A pause taken before the first bytes can be missed by the library, which then downloads the whole file.
        waitFor(() -> tracker.getDownload(item().getMediaUrl()).getBytesDownloaded() > 0, 30000);
        click("Pause download");
        waitFor(() -> state() == Download.STATE_STOPPED, 30000);
        assertEquals(Arrays.asList("Resume download", "Delete download"), sheet());

        // Resumed while the stand-in is away, the download fails; Resume then starts it again.
        ExoDownLoadManger.getSingle().getDownloadManager().setMinRetryCount(0);
        // The paused task's last read must end before the stand-in goes, or its cut-off stream is cached as the whole file.
        waitFor(() -> ExoDownLoadManger.getSingle().getDownloadManager().isIdle(), 30000);
        Stubs.stop(server);
        click("Resume download");
        waitFor(() -> state() == Download.STATE_FAILED, 30000);
        assertEquals(Arrays.asList("Resume download", "Delete download"), sheet());
        // The field is replaced so that stopServer later stops this new process.
        server = Stubs.start("feed_server.py", 8765);
        click("Resume download");
        waitFor(() -> state() == Download.STATE_COMPLETED, 30000);
        assertEquals(Arrays.asList("Delete download"), sheet());
        click("Delete download");
        // Once deleted, the tracker no longer knows the URL, the bottom bar is gone and the sheet
        // offers only "Download" again.
        waitFor(() -> tracker.getDownload(item().getMediaUrl()) == null, 30000);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(Arrays.asList("Download"), sheet());
    }

    /** Selects the home's tab of that title and returns its list. */
    private FeedArticleListFragment homeTab(String title) {
        ViewPager pager = Stubs.selectTab(activity, title);
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("TabPagerFragment");
        // Pages of the pager are found by the tag "android:switcher:<pager id>:<position>", here
        // for the page that selectTab just made current.
        return (FeedArticleListFragment) home.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
    }

    /**
     * Null rows from the adapter are skipped, so the result holds only item ids in display order.
     */
    private static List<Long> ids(FeedArticleListFragment list) {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            FeedItem shown = list.adapter.getItem(i);
            if (shown != null) {
                ids.add(shown.getFeedItemId());
            }
        }
        return ids;
    }

    /**
     * Null when the content frame holds no fragment or a fragment that is not an article list.
     */
    private FeedArticleListFragment list() {
        Object shown = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        return shown instanceof FeedArticleListFragment ? (FeedArticleListFragment) shown : null;
    }

    /** The list position of the podcast's first episode, whose enclosure is the stand-in's sample.mp3. */
    private int position() {
        // Reads list() again on each pass and returns -1 when the adapter is not ready or no row's
        // enclosure ends in /sample.mp3.
        for (int i = 0; list().adapter != null && i < list().adapter.getItemCount(); i++) {
            FeedItem item = list().adapter.getItem(i);
            if (item != null && item.getEnclosureLink() != null && item.getEnclosureLink().endsWith("/sample.mp3")) {
                return i;
            }
        }
        return -1;
    }

    private FeedItem item() {
        return list().getFeedItemAt(position());
    }

    private int state() {
        Download download = tracker.getDownload(item().getMediaUrl());
        // -1 when the tracker has no download for the episode's media URL.
        return download == null ? -1 : download.state;
    }

    /** Opens the item's sheet and returns its download entries. */
    private List<String> sheet() {
        list().showItemMenu(position());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> entries = new ArrayList<String>();
        for (TextView row : rows()) {
            // Matching "ownload" keeps every download entry, such as "Download", "Pause download"
            // or "Delete download", whatever its first letter's case, in sheet order.
            if (row.getText().toString().contains("ownload")) {
                entries.add(row.getText().toString());
            }
        }
        // The sheet is dismissed so the next sheet() or click() opens a fresh one.
        ShadowDialog.getLatestDialog().dismiss();
        return entries;
    }

    private void click(String entry) {
        list().showItemMenu(position());
        shadowOf(Looper.getMainLooper()).idle();
        for (TextView row : rows()) {
            if (row.getText().toString().equals(entry)) {
                row.performClick();
                return;
            }
        }
        // Fails if the open sheet has no row with exactly that text.
        throw new AssertionError("no sheet entry " + entry);
    }

    /**
     * Breadth-first search of the latest dialog's view tree: the list grows while it is scanned,
     * and the first MenuSheetView found has all of its children cast to TextView.
     */
    private static List<TextView> rows() {
        List<View> views = new ArrayList<View>();
        views.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof MenuSheetView) {
                List<TextView> rows = new ArrayList<TextView>();
                for (int j = 0; j < ((MenuSheetView) views.get(i)).getChildCount(); j++) {
                    rows.add((TextView) ((MenuSheetView) views.get(i)).getChildAt(j));
                }
                return rows;
            }
            if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        throw new AssertionError("no item sheet");
    }
}
