/*
 * Shows forum search results inside a ForumTopicRootFragment placed in the search frame. The
 * fragment receives the module id, Search mode and query. The query also titles the screen,
 * falling back to the search string when the extra is absent. When a topic is chosen, the callback
 * asks the forum helper for the topic's address and opens it through the application object.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.roznama.records.R;

import app.forum.browse.ForumTopicFragment;
import app.forum.browse.ForumTopicRootFragment;
import app.forum.common.BrowseMode;

/** The topics of ARG_MODULE_ID's forum found for ARG_SEARCH_QUERY; a topic opens its address. */
public class ForumSearchActivity extends ForumActivity implements ForumTopicFragment.OnForumSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setUp(R.layout.activity_forum_search, query != null ? query : getString(R.string.search));
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // earlier fragment, and replacing it would drop its restored state.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong(ForumTopicRootFragment.ARG_MODULE_ID, moduleId);
            args.putSerializable(ForumTopicRootFragment.ARG_DISPLAY_MODE, BrowseMode.Search);
            args.putString(ForumTopicRootFragment.ARG_SEARCH_QUERY, query);
            Fragment root = new ForumTopicRootFragment();
            root.setArguments(args);
            // Making the fragment the primary navigation fragment lets its child fragment manager
            // handle back presses before the activity does.
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, root)
                    .setPrimaryNavigationFragment(root).commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // The address is built from the module id the fragment reports, not from this activity's
        // moduleId field.
        appContext.openUrl(appContext.forumHelper.getTopicUrl(moduleId, forumId, topicId));
    }
}
