/*
 * Builds the home's tabs from the database's modules and shows them in a ViewPager tied to the
 * activity's TabLayout. onViewCreated fills four parallel lists, one entry per tab, from throwaway
 * fragments whose class and arguments are kept, and the pager's adapter creates fresh fragments
 * from them. Lifecycle callbacks make a tab's fragments visible, with menu items, only between
 * resume and pause. updateUnreadCounts rewrites module tab titles from the database.
 */
package app.feed.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.roznama.records.R;

import java.util.ArrayList;
import java.util.List;

import app.feed.core.type.DisplayType;
import app.forum.browse.ConversationBoxFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumTopicRootFragment;
import app.forum.common.BrowseMode;

/**
 * The home: one tab per active module, in metadata order; a Forum module adds a tab per topic list
 * and one for its conversations. Only the current tab is resumed.
 */
public class TabPagerFragment extends Fragment {
    /**
     * Indexed by tab position and always filled together by addTab; tabModules holds null for the
     * extra forum tabs, which updateUnreadCounts leaves as they are.
     */
    private final List<Module> tabModules = new ArrayList<>();
    private final List<String> tabTitles = new ArrayList<>();
    private final List<Bundle> tabArgs = new ArrayList<>();
    private final List<Class<? extends Fragment>> tabClasses = new ArrayList<>();
    private ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fragment of the tabs is user-visible, and gets the toolbar's items, only while resumed,
        // and only the current tab is: ForumTopicFragment's context-menu check relies on it. This
        // comes before super.onCreate, which attaches the tabs' restored fragments.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Registered recursively below, so fragments nested in a tab also start hidden on
            // attach and follow their own resume and pause.
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                f.setUserVisibleHint(false);
                f.setMenuVisibility(false);
            }

            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                f.setUserVisibleHint(true);
                f.setMenuVisibility(true);
                // The Download tab lists the downloads as they are when the user switches to it.
                if (f instanceof FeedArticleListFragment && ((FeedArticleListFragment) f).displayType == DisplayType.Download) {
                    ((FeedArticleListFragment) f).reload();
                }
            }

            @Override
            public void onFragmentPaused(FragmentManager fm, Fragment f) {
                f.setUserVisibleHint(false);
                f.setMenuVisibility(false);
            }
        }, true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // FragmentPagerAdapter names its fragments after the container's id, so a pager built in
        // code needs a fixed id to find restored tab fragments again.
        pager = new ViewPager(inflater.getContext());
        pager.setId(R.id.home_tab_pager);
        return pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        // onViewCreated runs again each time the view is recreated; clearing keeps the tabs from
        // being added twice.
        tabModules.clear();
        tabTitles.clear();
        tabArgs.clear();
        tabClasses.clear();
        for (Module module : appContext.database.getModules()) {
            addTab(module, module.getName(), createModuleFragment(module, false));
            // Example: a Forum module named Board gives the tab Board, then a tab per BrowseMode
            // other than Browse and Search, titled by the mode's name, then the conversations tab.
            if ("Forum".equals(module.getType())) {
                for (BrowseMode mode : BrowseMode.values()) {
                    if (mode != BrowseMode.Browse && mode != BrowseMode.Search) {
                        Bundle args = new Bundle();
                        args.putLong("ARG_MODULE_ID", module.getModuleId());
                        args.putSerializable("ARG_DISPLAY_MODE", mode);
                        addTab(null, mode.name(), newFragment(ForumTopicRootFragment.class, args));
                    }
                }
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", module.getModuleId());
                addTab(null, getString(R.string.conversations), newFragment(ConversationBoxFragment.class, args));
            }
        }
        // With this behaviour only the current tab's fragment reaches resumed, which the callbacks
        // above turn into user visibility; getItem runs only for positions the fragment manager
        // does not already hold.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // newFragment copies the stored Bundle, so a fragment changing its arguments
                // leaves tabArgs as it was.
                return newFragment(tabClasses.get(position), tabArgs.get(position));
            }

            @Override
            public int getCount() {
                return tabClasses.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles.get(position);
            }
        });
        // The TabLayout is in the activity's layout; setupWithViewPager makes tabs from
        // getPageTitle, and updateUnreadCounts then adds the counts.
        TabLayout tabLayout = requireActivity().findViewById(R.id.home_tab_pager_tab);
        tabLayout.setupWithViewPager(pager);
        updateUnreadCounts();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) requireActivity()).setTabStripVisibility(View.VISIBLE);
    }

    private void addTab(Module module, String title, Fragment fragment) {
        tabModules.add(module);
        tabTitles.add(title);
        tabArgs.add(fragment.getArguments());
        tabClasses.add(fragment.getClass());
    }

    /** Puts each module's unread count in its tab title. */
    public void updateUnreadCounts() {
        // Before the view exists there are no tabs to update.
        if (getView() == null) {
            return;
        }
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        TabLayout tabLayout = requireActivity().findViewById(R.id.home_tab_pager_tab);
        // Bounded by both counts, as the TabLayout may hold fewer tabs than the lists. Example: 3
        // unread gives Name (3); at 0 the plain name returns, clearing an old count.
        for (int i = 0; i < tabModules.size() && i < tabLayout.getTabCount(); i++) {
            Module module = tabModules.get(i);
            if (module != null) {
                int unread = appContext.database.getUnreadCount(module.getModuleId());
                tabLayout.getTabAt(i).setText(unread > 0 ? module.getName() + " (" + unread + ")" : module.getName());
            }
        }
    }

    /** The screen of a module: the article list for feed modules, the forum root for a forum. */
    public static Fragment createModuleFragment(Module module, boolean hideTabStrip) {
        // Every screen gets HideTabStrip; Forum adds ModuleId, All adds nothing more, and any
        // other type passes its type string as DisplayType along with ModuleId.
        Bundle args = new Bundle();
        args.putBoolean("HideTabStrip", hideTabStrip);
        switch (module.getType()) {
            case "Forum":
                args.putLong("ModuleId", module.getModuleId());
                return newFragment(ForumBrowseRootFragment.class, args);
            case "All":
                break;
            default:
                args.putString("DisplayType", module.getType());
                args.putLong("ModuleId", module.getModuleId());
        }
        return newFragment(FeedArticleListFragment.class, args);
    }

    /**
     * Needs a public no-argument constructor; reflection failures become IllegalStateException.
     * The Bundle is copied, and null stays null.
     */
    private static Fragment newFragment(Class<? extends Fragment> type, Bundle args) {
        try {
            Fragment fragment = type.newInstance();
            fragment.setArguments(args == null ? null : new Bundle(args));
            return fragment;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
