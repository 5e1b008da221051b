/*
 * Drives MainActivity under Robolectric at a fixed phone size, with feed_server.py serving the
 * sample feeds on port 8765, and checks the article list fragment: rows and paging, pull to
 * refresh and the sync broadcast, search and its suggestions, the module kinds, the item sheet,
 * bulk actions with undo, sort and layout, placeholder slots and hiding the app bar. Each test
 * starts from a new activity whose home list has loaded and after a forced sync of every feed has
 * finished. Background work is awaited by polling fragment fields such as loadTask and updateTask
 * with waitFor, and the main looper is idled after clicks and menu actions so their posted work
 * runs.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Stubs.waitFor;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.roznama.records.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import app.feed.ui.adapter.FeedItemAdapter;
import app.feed.widget.MenuSheetView;
import testsupport.Stubs;

/** The jobs of the feed list as MainActivity hosts it, on the sample feeds of stubs/feed_server.py. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class FeedListTest {
    /**
     * Runs on the fixed port 8765 because the stored feed links point there.
     */
    private static Process server;
    /**
     * Kept so tests can pause, resume or rotate the activity that setUp created.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ApplicationContext app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Stubs.start("feed_server.py", 8765);
    }

    @AfterClass
    public static void stopServer() {
        Stubs.stop(server);
    }

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        app = (ApplicationContext) main.getApplication();
        // The home tab's list must have an adapter and no load in flight before the sync starts.
        waitFor(() -> homeList() != null && homeList().adapter != null && homeList().loadTask == null, 30000);
        app.syncService.syncAll(true);
        // The count reaches zero only after the sync's finally block, so the stored items are
        // complete when each test begins.
        waitFor(() -> app.getActiveSyncCount() == 0, 30000);
    }

    private FeedArticleListFragment homeList() {
        // The home list is the resumed child of the tab pager; other pages may exist, but they are
        // not resumed.
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("TabPagerFragment");
        return home == null ? null : (FeedArticleListFragment) home.getChildFragmentManager().getFragments().stream()
                .filter(Fragment::isResumed).findFirst().orElse(null);
    }

    private FeedArticleListFragment top() {
        // A module opened through openModule sits under this tag; anything else there gives null.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        return f instanceof FeedArticleListFragment ? (FeedArticleListFragment) f : null;
    }

    private FeedArticleListFragment loaded() throws Exception {
        // A null updateTask as well means the rows' read and star state has settled.
        waitFor(() -> top() != null && top().adapter != null && top().loadTask == null && top().updateTask == null, 30000);
        return top();
    }

    private FeedArticleListFragment open(long moduleId) throws Exception {
        Module m = app.database.getModule(moduleId);
        FeedArticleListFragment before = top();
        main.openModule(m.getType(), m.getModuleId(), m.getGuid(), true, true);
        // Compares identity so the wait ends only when a new fragment instance replaces the
        // previous one, even if that one was already loaded.
        waitFor(() -> top() != before, 30000);
        return loaded();
    }

    private static List<FeedItem> articles(FeedArticleListFragment f) {
        List<FeedItem> list = new ArrayList<>(f.adapter.getItems());
        // The adapter holds null in header and placeholder slots; articles() drops them, and
        // nulls() returns their positions.
        list.removeIf(i -> i == null);
        return list;
    }

    private static List<Integer> nulls(FeedArticleListFragment f) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < f.adapter.getItemCount(); i++) {
            if (f.adapter.getItem(i) == null) {
                list.add(i);
            }
        }
        return list;
    }

    private static View find(View v, String text) {
        // Ignores case so that a label shown in capitals still matches the text given here.
        return find(v, x -> x instanceof TextView && text.equalsIgnoreCase(((TextView) x).getText().toString()));
    }

    /**
     * Depth first, in child order; returns the first match or null.
     */
    private static View find(View v, Predicate<View> match) {
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View row(FeedArticleListFragment f, int position) throws Exception {
        f.recyclerView.scrollToPosition(position);
        // A row has no view holder until it has been scrolled into view and laid out, so the test
        // waits for it.
        waitFor(() -> f.recyclerView.findViewHolderForAdapterPosition(position) != null, 30000);
        return f.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-clicks the row and returns the entries of the item sheet. */
    private List<String> sheet(FeedArticleListFragment f, int position) throws Exception {
        row(f, position).performLongClick();
        // Idles so the sheet dialog that the long click opens is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is the latest dialog; each child of its MenuSheetView is read as a TextView
        // label.
        MenuSheetView menu = (MenuSheetView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), MenuSheetView.class::isInstance);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            entries.add(((TextView) menu.getChildAt(i)).getText().toString());
        }
        return entries;
    }

    private void choose(String entry) {
        // Clicks the view in the latest dialog whose text matches the entry, ignoring case.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry).performClick();
    }

    private void menu(int id) {
        // Goes through the activity's options menu handler, as a tap on the menu item would.
        shadowOf(main).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickUndo() throws Exception {
        // The Undo action appears under main_coordinator_layout only after the action it reverses
        // has run, hence the wait.
        waitFor(() -> find(main.findViewById(R.id.main_coordinator_layout), "Undo") != null, 30000);
        find(main.findViewById(R.id.main_coordinator_layout), "Undo").performClick();
    }

    private void confirmSweetAlert() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    private FeedItem stored(FeedItem item) {
        // Reads the item again from the database, so the assertions see stored state rather than
        // the adapter's copy.
        return app.database.reloadFeedItems(Arrays.asList(item)).get(0);
    }

    @Test
    public void listsModuleRowsPagesOnScrollAndShowsEmptyView() throws Exception {
        FeedArticleListFragment f = homeList();
        // The home tab's list shows the six items of the news feed.
        waitFor(() -> f.adapter != null && articles(f).size() == 6, 30000);
        // Position 0 is the header slot, so position 1 holds the first article.
        FeedItem first = f.adapter.getItem(1);
        View row = row(f, 1);
        assertEquals(first.getTitle(), ((TextView) row.findViewById(R.id.feeditem_title)).getText().toString());
        assertEquals("Town News", ((TextView) row.findViewById(R.id.feeditem_feed)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.feeditem_time)).getText().toString().isEmpty());

        Feed news = app.database.getFeeds().stream().filter(x -> x.getGuid().equals("feed-news")).findFirst().get();
        List<FeedItem> extra = new ArrayList<>();
        // Adds 60 items to the news feed: item 0 is dated now, so it sorts first, and item i for i
        // above 0 is dated i seconds after the epoch, older than the served items.
        for (int i = 0; i < 60; i++) {
            FeedItem item = new FeedItem();
            item.setFeed(news);
            item.setGuid("extra-" + i);
            item.setTitle("Extra " + i);
            item.setLink("http://127.0.0.1:8765/extra/" + i);
            item.setPubDate(new Date(i == 0 ? System.currentTimeMillis() : 1000L * i));
            extra.add(item);
        }
        // Three images in the newest item's description select the three-thumbnail row layout for
        // position 1.
        extra.get(0).setDescription("<img src='http://127.0.0.1:8765/1.png'><img src='http://127.0.0.1:8765/2.png'>"
                + "<img src='http://127.0.0.1:8765/3.png'>");
        app.database.addFeedItems(extra);
        f.reload();
        // 66 articles are stored, but the first page stops at 50.
        waitFor(() -> f.loadTask == null && articles(f).size() == 50, 30000);
        assertEquals(R.layout.feeditem_list_item_classic_rich_3thumb, f.adapter.getItemViewType(1));
        // Position 2 is a placeholder slot, so position 3 holds the second article, whose row has
        // no thumbnails.
        assertEquals(R.layout.feeditem_list_item_classic_rich, f.adapter.getItemViewType(3));
        assertNotNull(row(f, 1).findViewById(R.id.feeditem_thumbnail3));
        // A new layout brings a new scroll listener; the next page still starts after the 50th article.
        menu(R.id.menu_layout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Picking entry 2 switches the module to the grid layout before paging continues.
        shadowOf(Looper.getMainLooper()).idle();
        f.recyclerView.scrollToPosition(f.adapter.getItemCount() - 1);
        // Scrolling to the end loads the second page: 6 served plus 60 added items make 66.
        waitFor(() -> articles(f).size() == 66, 30000);
        f.recyclerView.scrollToPosition(f.adapter.getItemCount() - 1);
        // A further scroll to the end finds nothing more and sets endReached.
        waitFor(() -> f.endReached, 30000);
        assertEquals(66, articles(f).size());

        // Module 6 has no articles, so its empty view replaces the list.
        FeedArticleListFragment downloads = open(6);
        assertEquals(View.VISIBLE, downloads.emptyView.getVisibility());
        assertEquals(View.GONE, downloads.recyclerView.getVisibility());
    }

    @Test
    public void pullToRefreshSyncsAndTheSyncBroadcastReloads() throws Exception {
        // An array so the anonymous receiver can change the count; setUp's sync ended before this
        // receiver was registered.
        int[] broadcasts = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter(app.refreshAction));
        FeedArticleListFragment f = open(1);
        pull(f);
        waitFor(() -> broadcasts[0] == 1 && app.getActiveSyncCount() == 0, 30000);
        // A pull in a module's list shows no toast, unlike the pull in the list of all articles
        // below.
        assertEquals(0, ShadowToast.shownToastCount());

        FeedItem item = f.adapter.getItem(1);
        app.database.setFeedItemRead(item, true);
        app.syncService.syncAll(true);
        // The sync's broadcast makes the fragment reload, so position 1 holds a new object that
        // carries the stored read flag.
        waitFor(() -> f.adapter.getItem(1) != item && f.adapter.getItem(1).getIsRead(), 30000);

        FeedArticleListFragment all = open(7);
        pull(all);
        // Pulling in module 7's list shows the sync_started toast.
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        // Three broadcasts: the first pull, syncAll and this pull.
        waitFor(() -> broadcasts[0] == 3 && app.getActiveSyncCount() == 0, 30000);
    }

    @Test
    public void searchListsMatchesGoesBackAndSuggestsSavedQueries() throws Exception {
        FeedArticleListFragment f = open(1);
        // Submitting the query opens a results list above the module's list.
        f.searchView.setQuery("bridge", true);
        waitFor(() -> top() != f && top().adapter != null && top().loadTask == null, 30000);
        assertEquals("Harbour bridge reopens after repairs", articles(top()).get(0).getTitle());
        assertEquals(1, articles(top()).size());
        main.onBackPressed();
        // Back returns to the same fragment instance.
        waitFor(() -> top() == f, 30000);

        Uri uri = Uri.parse("content://com.roznama.records.suggestion.provider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // Polled until the suggestion provider returns the saved query bridge for the prefix bri.
        waitFor(() -> {
            // try-with-resources closes the cursor on every poll.
            try (Cursor c = main.getContentResolver().query(uri, null, null, new String[]{"bri"}, null)) {
                return c != null && c.moveToFirst()
                        && "bridge".equals(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }, 30000);
    }

    @Test
    public void searchWorksFromTheAllList() throws Exception {
        FeedArticleListFragment all = open(7);
        all.searchView.setQuery("library", true);
        waitFor(() -> top() != all && top().adapter != null && top().loadTask == null, 30000);
        assertEquals("Library extends weekend hours", articles(top()).get(0).getTitle());
    }

    @Test
    public void listsFeedQueryFeedGroupMediaAndAll() throws Exception {
        // Marks the newest stored item read, so the lists below differ by that one item.
        FeedItem read = app.database.getAllFeedItems(1, 0).get(0);
        app.database.setFeedItemRead(read, true);
        int all = app.database.getAllFeedItems(1000, 0).size();
        assertEquals(all, articles(open(7)).size());
        // Module 3's list leaves out the read item and shows all the others.
        assertEquals(all - 1, articles(open(3)).size());
        List<FeedItem> group = articles(open(4));
        assertEquals(12, group.size());
        // Module 4 shows the 12 items whose feeds belong to modules 1 and 2.
        assertTrue(group.stream().allMatch(i -> i.getFeed().getModuleId() <= 2));
        List<FeedItem> media = articles(open(5));
        assertEquals(5, media.size());
        // Module 5 shows only the 5 podcast episodes.
        assertTrue(media.stream().allMatch(i -> i.getFeed().getGuid().equals("feed-podcast")));
    }

    @Test
    public void previewsAFeedAddress() throws Exception {
        Uri feed = Uri.parse("http://127.0.0.1:8765/news.xml");
        // Only a feed's type opens the app: web links that the app opens itself go to the browser.
        assertTrue(app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, feed), 0).isEmpty());
        ActivityController<MainActivity> preview = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(feed, "application/rss+xml")).setup();
        main = preview.get();
        FeedArticleListFragment f = loaded();
        assertEquals(6, articles(f).size());
        // Previewed items are not stored: their ids are their indexes in the parsed feed, 0 and 1
        // here, and these can equal ids of stored items.
        assertEquals(0L, (long) f.adapter.getItem(1).getFeedItemId());
        FeedItem second = articles(f).get(1);
        assertEquals(1L, (long) second.getFeedItemId());
        row(f, f.adapter.getItems().indexOf(second)).performClick();
        // Clicking a preview row opens the article's link.
        assertEquals(second.getLink(), shadowOf(app).getNextStartedActivity().getDataString());
        FeedItem storedOne = new FeedItem(); // the stored item 1 is another article
        storedOne.setFeedItemId(1L);
        // The stored item with id 1 stays unread, so clicking the preview row with the same id did
        // not mark it.
        assertFalse(stored(storedOne).getIsRead());
        // Back from the link, the rows keep their own state, not that of the stored items with their ids.
        FeedItem third = articles(f).get(2);
        app.database.setFeedItemStar(third.getFeedItemId(), true);
        preview.pause().resume();
        waitFor(() -> f.updateTask == null, 30000);
        // Starring the stored item that has the third row's id does not show a star on that row
        // after the resume.
        assertEquals(View.GONE, row(f, f.adapter.getItems().indexOf(third)).findViewById(R.id.feeditem_star).getVisibility());
        // The preview's title is the feed address.
        assertEquals("http://127.0.0.1:8765/news.xml", main.getSupportActionBar().getTitle());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the preview leaves no back stack entry.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void opensAnArticleAndMarksItRead() throws Exception {
        FeedArticleListFragment f = homeList();
        waitFor(() -> articles(f).size() == 6, 30000);
        TabLayout tabs = main.findViewById(R.id.home_tab_pager_tab);
        // The tab label carries the module's unread count.
        assertEquals("News (6)", tabs.getTabAt(0).getText().toString());
        FeedItem item = f.adapter.getItem(1);
        // Taken while unread, to compare with the color after the click.
        int unreadColor = ((TextView) row(f, 1).findViewById(R.id.feeditem_title)).getCurrentTextColor();
        row(f, 1).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(item.getLink(), intent.getDataString());
        assertTrue(stored(item).getIsRead());
        // The tab's count drops as soon as the article is opened.
        assertEquals("News (5)", tabs.getTabAt(0).getText().toString());
        controller.pause().resume(); // back from the link, the row shows read
        waitFor(() -> f.updateTask == null && ((TextView) f.recyclerView.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.feeditem_title)).getCurrentTextColor() != unreadColor, 30000);
    }

    @Test
    public void sheetTogglesStarReadAndPlayed() throws Exception {
        FeedArticleListFragment f = open(1);
        FeedItem item = f.adapter.getItem(1);
        sheet(f, 1);
        choose("Star/unstar");
        waitFor(() -> stored(item).getIsStar(), 30000);
        // The star icon shows on the row once the star is stored.
        assertEquals(View.VISIBLE, row(f, 1).findViewById(R.id.feeditem_star).getVisibility());
        sheet(f, 1);
        choose("Mark read/unread");
        // Waits for both the stored flag and the adapter's object to be read.
        waitFor(() -> stored(item).getIsRead() && item.getIsRead(), 30000);
        // A read title takes the theme_light_footer color.
        assertEquals(app.getResources().getColor(R.color.theme_light_footer),
                ((TextView) row(f, 1).findViewById(R.id.feeditem_title)).getCurrentTextColor());

        FeedArticleListFragment podcast = open(5);
        FeedItem episode = podcast.adapter.getItem(1);
        assertTrue(sheet(podcast, 1).contains("Mark played/unplayed"));
        choose("Mark played/unplayed");
        // Marking an episode played sets it read and stores a playback position.
        waitFor(() -> stored(episode).getIsRead() && stored(episode).getEnclosureCurrentPosition() != null, 30000);
    }

    @Test
    public void deletesAnArticleAndUndoBringsItBack() throws Exception {
        FeedArticleListFragment f = open(1);
        FeedItem item = f.adapter.getItem(1);
        sheet(f, 1);
        choose("Delete");
        // contains() compares the adapter's objects, so it confirms that this very row left the
        // list.
        waitFor(() -> stored(item).getIsDeleted() && !f.adapter.getItems().contains(item), 30000);
        clickUndo();
        // Undo restores the stored flag and the list shows six articles again.
        waitFor(() -> !stored(item).getIsDeleted() && articles(f).size() == 6, 30000);
    }

    @Test
    public void marksAllReadWithAndWithoutConfirmation() throws Exception {
        open(1);
        menu(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.database.getUnreadCount(1) == 0, 30000);
        // With ConfirmMarkAllRead off, the next mark-all-read runs without a dialog.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        FeedArticleListFragment f = open(2);
        menu(R.id.menu_mark_all_read);
        // Also waits for the reload, so the first row shows as read.
        waitFor(() -> app.database.getUnreadCount(2) == 0 && f.loadTask == null && articles(f).get(0).getIsRead(), 30000);
        open(7);
        menu(R.id.menu_mark_all_read);
        // In module 7's list the action marks every stored item read.
        waitFor(() -> app.database.getAllFeedItems(1000, 0).stream().allMatch(FeedItem::getIsRead), 30000);
    }

    @Test
    public void deleteAllAndDeleteAllReadUndoRestoreExactlyWhatWasDeleted() throws Exception {
        FeedArticleListFragment f = open(1);
        List<FeedItem> before = articles(f);
        app.database.setFeedItemDeleted(before.get(5), true);
        app.database.setFeedItemRead(before.get(0), true);
        app.database.setFeedItemRead(before.get(1), true);
        app.database.setFeedItemStar(before.get(1).getFeedItemId(), true);
        f.reload();
        // Item 5 is hidden as deleted; items 0 and 1 are read, and item 1 is also starred.
        waitFor(() -> f.loadTask == null && articles(f).size() == 5, 30000);
        menu(R.id.menu_deleteallread);
        confirmSweetAlert();
        // Deleting all read items removes only item 0; starred item 1 stays, so 4 remain.
        waitFor(() -> f.loadTask == null && articles(f).size() == 4 && stored(before.get(0)).getIsDeleted(), 30000);
        clickUndo();
        waitFor(() -> f.loadTask == null && articles(f).size() == 5, 30000);

        menu(R.id.menu_delete_all);
        confirmSweetAlert();
        // Deleting all leaves only the starred item.
        waitFor(() -> f.loadTask == null && articles(f).size() == 1, 30000);
        assertTrue(articles(f).get(0).getIsStar());
        clickUndo();
        waitFor(() -> f.loadTask == null && articles(f).size() == 5, 30000);
        for (int i = 0; i < 6; i++) {
            // After each undo, only item 5, deleted before both actions, stays deleted.
            assertEquals(i == 5, stored(before.get(i)).getIsDeleted());
        }
    }

    @Test
    public void sortOrderOldestFirst() throws Exception {
        FeedArticleListFragment f = open(1);
        menu(R.id.menu_sortby);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 is oldest first and is saved as sort order 1.
        dialog.getListView().performItemClick(null, 1, 1);
        waitFor(() -> f.adapter != null && f.loadTask == null && articles(f).size() == 6, 30000);
        assertEquals(1, app.settings.getArticleSortOrder());
        List<FeedItem> items = articles(f);
        // The first article is older than the last one.
        assertTrue(items.get(0).getPubDate().before(items.get(5).getPubDate()));
    }

    @Test
    public void layoutPickerMarksTheModulesLayoutAndAppliesTheChoice() throws Exception {
        FeedArticleListFragment f = open(1);
        menu(R.id.menu_layout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker opens with the module's current layout, entry 0, checked.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GRID", f.module.getLayout());
        // The choice is saved both on the fragment's module and in the database.
        assertEquals("GRID", app.database.getModule(1).getLayout());
        // In portrait the grid has 3 columns.
        assertEquals(3, ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(R.layout.feeditem_grid_item_classic_simple, f.adapter.getItemViewType(1));
    }

    @Test
    public void hidesAndShowsRead() throws Exception {
        FeedArticleListFragment f = open(1);
        app.database.setFeedItemRead(f.adapter.getItem(1), true);
        menu(R.id.menu_hide_read);
        // Hiding read leaves 5 of the 6 articles; showing read brings back all 6.
        waitFor(() -> f.loadTask == null && articles(f).size() == 5, 30000);
        menu(R.id.menu_show_read);
        waitFor(() -> f.loadTask == null && articles(f).size() == 6, 30000);
    }

    @Test
    public void unsubscribeDropsTheModuleAndLeaves() throws Exception {
        open(1);
        menu(R.id.menu_unsubscribe);
        confirmSweetAlert();
        // Unsubscribing pops the module's list off the back stack.
        waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0, 30000);
        assertTrue(app.database.getModules().stream().noneMatch(m -> m.getModuleId() == 1));
        // The module's items are removed along with it.
        assertEquals(0, app.database.getModuleFeedItems(1L, 100, 0).size());
    }

    @Test
    public void goToChannelOpensTheFeedsModule() throws Exception {
        FeedArticleListFragment f = open(4);
        // Go to feed opens the module that owns the item's feed, which the wait checks through the
        // ModuleId argument.
        long owner = f.adapter.getItem(1).getFeed().getModuleId();
        sheet(f, 1);
        choose("Go to feed");
        waitFor(() -> top() != f && top().getArguments().getLong("ModuleId") == owner, 30000);
    }

    @Test
    public void readAndStarStateRefreshedOnReturn() throws Exception {
        FeedArticleListFragment f = open(1);
        FeedItem item = f.adapter.getItem(1);
        controller.pause();
        app.database.setFeedItemRead(item, true);
        app.database.setFeedItemStar(item.getFeedItemId(), true);
        controller.resume();
        // Changes made while paused reach the same item object after the resume.
        waitFor(() -> item.getIsRead() && item.getIsStar() && f.updateTask == null, 30000);
        assertEquals(View.VISIBLE, row(f, 1).findViewById(R.id.feeditem_star).getVisibility());
    }

    @Test
    public void relayoutsOnRotation() throws Exception {
        open(1);
        // Portrait list: the header at 0 and a placeholder after the first article.
        assertEquals(Arrays.asList(0, 2), nulls(top()));
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change recreates the activity, so main and the fragment are read
        // again.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        main = controller.get();
        FeedArticleListFragment f = loaded();
        assertEquals(2, ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());
        // The landscape grid has 2 columns: header 0, one row of articles at 1 and 2, then the
        // placeholder at 3.
        assertEquals(Arrays.asList(0, 3), nulls(f));
    }

    @Test
    public void placeholderSlotsInAListAndAGrid() throws Exception {
        FeedArticleListFragment f = open(7);
        int n = articles(f).size();
        List<Integer> expected = new ArrayList<>(Arrays.asList(0));
        // Expects the header at 0, then a slot at 2 and every 11 positions after it, with 10
        // articles between slots, while positions stay within the articles plus the slots counted
        // so far. For example, with 30 articles: 2, 13 and 24 are added, and 35 is past 34, giving
        // [0, 2, 13, 24].
        for (int p = 2; p <= n + expected.size(); p += 11) {
            expected.add(p);
        }
        assertEquals(expected, nulls(f));
        assertEquals(FeedItemAdapter.TYPE_HEADER, f.adapter.getItemViewType(0));
        assertEquals(FeedItemAdapter.TYPE_PLACEHOLDER, f.adapter.getItemViewType(2));

        FeedArticleListFragment news = open(1);
        news.onLayoutChanged("GRID");
        // In the 3-column grid the slot comes after the first row of articles, at 4.
        assertEquals(Arrays.asList(0, 4), nulls(news));
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) news.recyclerView.getLayoutManager()).getSpanSizeLookup();
        // The placeholder and the header span all 3 columns, and an article spans one.
        assertEquals(3, spans.getSpanSize(4));
        assertEquals(1, spans.getSpanSize(3));
        assertEquals(3, spans.getSpanSize(0));

        app.placeholdersDisabled = true;
        // With placeholders disabled only the header slot remains.
        assertEquals(Arrays.asList(0), nulls(open(2)));
    }

    @Test
    public void sheetHidesWhatDoesNotApply() throws Exception {
        assertEquals(Arrays.asList("Mark read/unread", "Star/unstar", "Delete"), sheet(open(1), 1));
        ShadowDialog.getLatestDialog().dismiss();
        // Go to feed appears only in a list that mixes feeds, like module 4.
        assertEquals(Arrays.asList("Mark read/unread", "Star/unstar", "Go to feed", "Delete"), sheet(open(4), 1));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(sheet(open(5), 1).contains("Mark played/unplayed"));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(sheet(open(7), 1).contains("Go to feed"));
    }

    @Test
    public void draggingUpHidesTheAppBarAndDraggingDownShowsIt() throws Exception {
        FeedArticleListFragment f = open(7);
        // A positive dy moves the finger up the screen, scrolling toward later articles.
        drag(f.recyclerView, 300);
        assertFalse(main.isAppBarVisible());
        drag(f.recyclerView, -300);
        assertTrue(main.isAppBarVisible());
    }

    /**
     * A downward drag at the top of the list, as a user pulls. Robolectric draws no frames, so the end
     * of the spinner's animation, on which the layout starts the refresh, is handed to the spinner.
     */
    private void pull(FeedArticleListFragment f) throws Exception {
        drag(f.swipeRefresh, -600);
        assertTrue(f.swipeRefresh.isRefreshing());
        // mCircleView is the layout's private spinner view, and onAnimationEnd is protected, so
        // both are reached by reflection.
        Field spinner = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        spinner.setAccessible(true);
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner.get(f.swipeRefresh));
    }

    private void drag(View list, int dy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's own spinner timers have run
        long t = SystemClock.uptimeMillis();
        // The finger starts at y 400, moves 20 px in the drag's direction, then ends at 400 - dy;
        // for example dy 300 gives 400, 380, 100.
        int[] ys = {400, dy > 0 ? 380 : 420, 400 - dy};
        // All four events share the down time t, and their event times are 10 ms apart.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, ys[1], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, ys[2], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, ys[2], 0));
        // Runs the work the gesture posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
