package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.roznama.records.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.feed.ui.FeedArticleListFragment;
import app.forum.browse.ForumTopicFragment;

/** The start: the home shows one tab per active module in metadata order, and a feed address opens in preview. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeShowsOneTabPerModuleAndTheForumTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        String[] expected = {"News", "Tech & Science", "Unread", "Headlines", "Podcast", "Downloads", "All", "Forum", "Subscribed", "Participated", "Unread", "Timeline", "StartedBy",
                "RepliedBy", "Conversations"};
        assertEquals(expected.length, tabs.getTabCount());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(tabs.getTabAt(i).getText().toString().startsWith(expected[i]));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
    }

    @Test
    public void feedAddressOpensThePreviewOnTheBackStack() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/rss.xml"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        assertTrue(shown instanceof FeedArticleListFragment);
        assertEquals("Preview", shown.getArguments().getString("DisplayType"));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void onlyTheCurrentTabsTopicListIsUserVisible() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        tabs.getTabAt(9).select();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> lists = new ArrayList<>();
        collect(activity.getSupportFragmentManager(), lists);
        assertEquals(3, lists.size());
        for (Fragment list : lists) {
            assertEquals(list.isResumed(), list.getUserVisibleHint());
        }
        assertEquals(1, lists.stream().filter(Fragment::isResumed).count());
    }

    private static void collect(FragmentManager manager, List<Fragment> lists) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof ForumTopicFragment) {
                lists.add(fragment);
            }
            collect(fragment.getChildFragmentManager(), lists);
        }
    }
}
