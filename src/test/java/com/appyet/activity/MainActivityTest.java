/*
 * Robolectric tests of the home screen of MainActivity: the titles and order of its tabs, the
 * unread count in a tab title after a new item and a refresh broadcast, and which forum topic
 * lists count as user-visible after a tab is picked. Each test builds its own activity through
 * setup() and idles the main looper so that posted work has run before views or fragments are
 * read. The collect helper walks nested fragment managers to find every ForumTopicFragment.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.material.tabs.TabLayout;
import com.roznama.records.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.forum.browse.ForumTopicFragment;
import testsupport.Stubs;

/** The start: the home shows one tab per active module in metadata order, with unread counts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeShowsOneTabPerModuleAndTheForumTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that setup() left on the main looper, so the tab layout is filled before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // These are prefixes, not whole titles; "Unread" appears twice, once among the feed tabs
        // and once among the forum tabs.
        String[] expected = {"News", "Tech & Science", "Unread", "Headlines", "Podcast", "Downloads", "All", "Forum", "Subscribed", "Participated", "Unread", "Timeline", "StartedBy",
                "RepliedBy", "Conversations"};
        assertEquals(expected.length, tabs.getTabCount());
        for (int i = 0; i < expected.length; i++) {
            // Only a prefix match, because a title can end in an unread count, as in "News (7)" in
            // the next test.
            assertTrue(tabs.getTabAt(i).getText().toString().startsWith(expected[i]));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
    }

    @Test
    public void tabCountsFollowTheSyncBroadcast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // The startup sync must finish first, or items it adds later would move the count that the
        // assertion below relies on.
        Stubs.waitFor(() -> app.getActiveSyncCount() == 0, 30000);
        int unread = app.database.getUnreadCount(1);
        FeedItem item = new FeedItem();
        item.setGuid("added");
        item.setFeed(app.database.getFeeds().get(0));
        app.database.addFeedItems(Collections.singletonList(item));
        // setPackage keeps the refresh broadcast inside the app's own package; the home is
        // expected to reload its counts when it receives it.
        app.sendBroadcast(new Intent(app.refreshAction).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // The one new item adds one unread item to module 1; with 6 unread before, the first tab
        // reads "News (7)".
        assertEquals("News (" + (unread + 1) + ")", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void onlyTheCurrentTabsTopicListIsUserVisible() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // Index 9 in the expected list above is "Participated", the second forum tab after "Forum"
        // and "Subscribed".
        tabs.getTabAt(9).select();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> lists = new ArrayList<>();
        collect(activity.getSupportFragmentManager(), lists);
        // Three topic lists exist across the nested managers, and each must be resumed exactly
        // when its user-visible hint is set, with only one resumed.
        assertEquals(3, lists.size());
        for (Fragment list : lists) {
            assertEquals(list.isResumed(), list.getUserVisibleHint());
        }
        assertEquals(1, lists.stream().filter(Fragment::isResumed).count());
    }

    /**
     * Depth-first walk: topic lists live inside child fragment managers, so each fragment's
     * children are searched as well as the top level.
     */
    private static void collect(FragmentManager manager, List<Fragment> lists) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof ForumTopicFragment) {
                lists.add(fragment);
            }
            collect(fragment.getChildFragmentManager(), lists);
        }
    }
}
