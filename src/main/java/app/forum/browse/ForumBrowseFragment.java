/*
 * Shows one level of a forum module's forum tree as a list, and moves deeper by pushing new
 * fragments into the parent fragment's child frame. On first display LoadTopicsTask fetches the
 * module's forums through the forum helper in the background, signing in first when needed. It
 * then keeps the forums whose parent id matches forumId and hands them to TopicAdapter. A row tap
 * either opens the row's URL or calls openForum, which pushes another ForumBrowseFragment for
 * categories and forums with subforums, or a ForumTopicFragment for the rest. Pull-to-refresh and
 * the refresh menu item clear the helper caches and null forum.forums before rerunning the task,
 * so the task reloads everything. onCreate must run before the view callbacks, because they all
 * read appContext.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.roznama.records.R;

import app.forum.common.BrowseMode;
import app.forum.model.ForumInfo;
import app.forum.model.ForumModule;
import app.helper.AsyncLoadTask;
import app.helper.MenuIconTinter;
import app.helper.TextFormatter;
import app.util.ColorUtils;
import app.util.DimenUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment registers itself as query, close, refresh and scroll listener, so all those
 * callbacks land on this instance.
 */
public class ForumBrowseFragment extends Fragment implements
        SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks {

    /**
     * Carries no methods; onAttach only checks that the host activity implements it and throws
     * otherwise.
     */
    public interface OnHeadlineSelectedListener {
    }

    public ApplicationContext appContext;
    public ObservableListView listView;
    public TextView emptyView;
    public MainActivity mainActivity;
    public MultiSwipeRefreshLayout refreshLayout;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; onRefresh uses it to stop the refresh spinner later.
     */
    public final Handler handler = new Handler();

    /**
     * Module state read through the forum helper; setting its forums list to null is what makes
     * the next LoadTopicsTask fetch again instead of reusing the loaded list.
     */
    public ForumModule forum;
    public Module module;

    /**
     * Null until the first load starts; its status decides whether refresh and onActivityCreated
     * start a new task or reuse the finished result.
     */
    public LoadTopicsTask loadTask;
    /**
     * Backing list for the adapter; it is cleared and refilled on each successful load rather than
     * replaced.
     */
    public List<ForumInfo> topics;
    public TopicAdapter adapter;

    public long moduleId;

    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit checks for that before
     * collapsing it.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    /**
     * Parent id whose children are listed; "-1" means no forum was passed in, and the root search
     * in onPostExecute may replace it with the real top-level parent id.
     */
    public String forumId = "-1";
    /**
     * Adapter position of the last tapped row, already shifted past the list header.
     */
    public int selectedIndex;
    /**
     * The forum whose children this screen lists, looked up from the ForumId argument; null at the
     * top level, where the title falls back to the module name.
     */
    public ForumInfo selectedTopic = null;

    /**
     * Called when the list is pulled down to refresh.
     */
    @Override
    public void onRefresh() {
        // Delay to show swipe refresh progress
        handler.postDelayed(new Runnable() {
            // The spinner is stopped after a fixed 1000 ms whatever the load does; the load shows
            // its own progress bar through LoadTopicsTask.
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 1000);

        // clean up
        try {
            // Both helper caches and forum.forums are emptied first, so the restarted task's
            // doInBackground sees an empty list and reloads the module, session and forums.
            appContext.forumHelper.clearForums(moduleId);
            appContext.forumHelper.clearTopics(moduleId);
            forum.forums = null;
            // Only a task that has finished is replaced; a running task is left alone, and when no
            // task was ever created this path starts none, unlike the refresh menu item.
            if (loadTask != null
                    && loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView run its default close behaviour.
        return false;
    }

    /**
     * Runs in the order onPreExecute, doInBackground, onPostExecute; only the background step
     * calls the loading and sign-in methods, while the other two change views.
     */
    public class LoadTopicsTask extends AsyncLoadTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // show progress bar
            emptyView.setVisibility(View.GONE);
            // Shows the progress bar that onPostExecute later fades out on every outcome.
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // load data
            try {
                // With forums already present the background step does nothing and returns true,
                // so onPostExecute just rebuilds the list from memory.
                if (forum.forums == null
                        || forum.forums.size() == 0) {
                    // Loads the module record before any session or forum data.
                    appContext.forumHelper.loadModule(moduleId);

                    // The session is loaded only when the module has none yet; a sign-in with the
                    // stored user name and password runs first unless a session is saved.
                    if (forum.sessionInfo == null) {
                        // set up the session when the module has none
                        if (!appContext.forumHelper.isSessionSaved()) {
                            String userName = appContext.credentialStore
                                    .getUserName(forum);
                            String password = appContext.credentialStore
                                    .getPassword(forum);
                            appContext.forumHelper.login(userName,
                                    password);
                        }
                        // Runs after the optional sign-in, so the session it loads follows that
                        // sign-in.
                        appContext.forumHelper.loadSession(moduleId);
                    }

                    // Fills forum.forums, which onPostExecute then walks without a null check.
                    appContext.forumHelper.loadForums(moduleId);
                }
            } catch (Exception ex) {
                // Any failure in the chain ends the task with false, which onPostExecute turns
                // into the empty view and an error toast.
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The result is dropped if the fragment was detached while loading, because getString
            // and the views would not be usable then.
            if (!isAdded()) return;
            // load data successfully
            if (result != null && result) {
                // Errors while building the list get the same empty view and toast as a failed
                // load.
                try {
                    // init topics
                    if (topics == null) {
                        // A reused list is cleared so a reload does not append duplicates of the
                        // earlier rows.
                        topics = new ArrayList<ForumInfo>();
                    } else {
                        topics.clear();
                    }

                    // add the selected forum itself
                    if (selectedTopic != null && !selectedTopic.expandable) {
                        // A non-expandable forum that has subforums is listed first as itself;
                        // tapping it passes its own id as both forum and parent to openForum,
                        // which then opens its topics instead of browsing deeper again.
                        topics.add(selectedTopic);
                    }

                    // add child forums
                    for (ForumInfo topic : forum.forums) {
                        // Keeps only direct children; deeper levels appear only after openForum
                        // pushes a new fragment.
                        if (topic.parentId.equals(forumId)) {
                            topics.add(topic);
                        }
                    }

                    // select first root forum
                    if (forumId.equals("-1") && forum.forums.size() > 0 && topics.size() == 0) {
                        for (ForumInfo topic1 : forum.forums) {
                            // check if it is root folder
                            boolean isRootFolder = true;

                            // Inner scan over all forums for each candidate, so the search grows
                            // with the square of the forum count.
                            for (ForumInfo topic2 : forum.forums) {
                                // its parent is in the list
                                if (topic1.parentId.equals(topic2.forumId)) {
                                    isRootFolder = false;
                                    break;
                                }
                            }

                            if (isRootFolder) {
                                // forumId is overwritten here, so later taps pass this root id as
                                // the parent id to openForum.
                                forumId = topic1.parentId;
                                for (ForumInfo topic : forum.forums) {
                                    if (topic.parentId.equals(forumId)) {
                                        topics.add(topic);
                                    }
                                }

                                break;
                            }
                        }
                    }

                    // A new adapter is made on every load and set on the list, replacing any
                    // adapter kept from an earlier load.
                    adapter = new TopicAdapter(appContext,
                            R.layout.forum_browse, topics,
                            R.layout.forum_browse_item);
                    listView.setAdapter(adapter);

                    // getCount counts only the topics, not the header view, so a level with no
                    // forums shows the empty text.
                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(),
                        getString(R.string.standard_error_message),
                        Toast.LENGTH_LONG).show();
            }

            // hide progress bar animation
            fadeOutProgressBar();
        }
    }

    /**
     * Caches the two child views of a row so getView looks them up only when it inflates a new
     * row.
     */
    public class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
    }

    /**
     * Rows take the theme's title color, or the footer color when the forum dims rows, the user
     * is logged in and the row is not accessible.
     */
    public class TopicAdapter extends ArrayAdapter<ForumInfo> {
        /**
         * These fields shadow the fragment's appContext and topics; inside the adapter they hold
         * the values passed to the constructor, and the list is the same object the fragment
         * fills.
         */
        public ApplicationContext appContext;
        public List<ForumInfo> topics;
        public LayoutInflater inflater;
        public int layoutRes;

        public TopicAdapter(Context context, int resource,
                            List<ForumInfo> topics, int layoutRes) {
            super(context, resource, topics);
            // The application context must be an ApplicationContext, or this cast throws.
            this.appContext = (ApplicationContext) context
                    .getApplicationContext();
            this.topics = topics;
            this.layoutRes = layoutRes;
            // The inflater is obtained from the application context rather than the activity.
            this.inflater = (LayoutInflater) this.appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                ViewHolder holder;
                // Recycled rows keep their ViewHolder in the tag; new rows are inflated from
                // layoutRes with no parent.
                if (view == null) {
                    view = this.inflater.inflate(layoutRes, null, false);
                    holder = new ViewHolder();
                    holder.iconView = (ImageView) view.findViewById(R.id.icon);
                    holder.titleView = (TextView) view.findViewById(R.id.title);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                ForumInfo forumInfo = topics.get(position);

                // Every binding resets both title and colors, since a recycled row may carry the
                // colors of another forum.
                holder.titleView.setText(forumInfo.name);

                // Dark and light themes pick from separate color resources; both branches apply
                // the same color to the title text and as a filter on the icon.
                if (appContext.themeManager.isDarkTheme()) {
                    // All three conditions must hold for the dimmed color; when not logged in,
                    // every row keeps the normal title color.
                    if (forum.isDimmed()
                            && forum.isLoggedIn()
                            && !forumInfo.accessible) {
                        holder.titleView
                                .setTextColor(appContext
                                        .getResources()
                                        .getColor(
                                                R.color.theme_dark_footer));
                        holder.iconView
                                .setColorFilter(appContext
                                        .getResources()
                                        .getColor(
                                                R.color.theme_dark_footer));
                    } else {
                        holder.titleView
                                .setTextColor(appContext
                                        .getResources()
                                        .getColor(
                                                R.color.theme_dark_title));
                        holder.iconView
                                .setColorFilter(appContext
                                        .getResources()
                                        .getColor(
                                                R.color.theme_dark_title));
                    }
                } else {
                    if (forum.isDimmed()
                            && forum.isLoggedIn()
                            && !forumInfo.accessible) {
                        holder.titleView
                                .setTextColor(appContext
                                        .getResources()
                                        .getColor(
                                                R.color.theme_light_footer));
                        holder.iconView
                                .setColorFilter(appContext
                                        .getResources()
                                        .getColor(
                                                R.color.theme_light_footer));
                    } else {
                        holder.titleView
                                .setTextColor(appContext
                                        .getResources()
                                        .getColor(
                                                R.color.theme_light_title));
                        holder.iconView
                                .setColorFilter(appContext
                                        .getResources()
                                        .getColor(
                                                R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                // Errors are logged and the view is returned anyway, possibly still showing a
                // recycled row's old content.
                ErrorLogger.log(ex);
            }

            return view;
        }
    }

    /**
     * position is an adapter index, so callers must subtract the list header first.
     */
    public final void openItem(final int position) {
        final ForumInfo item = adapter.getItem(position);

        try {
            // open link
            if (item.url != null
                    && item.url.length() > 0
                    && URLUtil.isValidUrl(item.url)) {
                // A row with a valid URL is a link and opens through the app context rather than
                // being browsed.
                appContext
                        .openUrl(item.url);
            } else {
                // The current forumId goes in as the parent, which lets openForum detect the self
                // row added in onPostExecute.
                openForum(moduleId, item.forumId,
                        forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Decides between browsing a deeper level and showing topics, then pushes the chosen fragment
     * onto the parent fragment's child back stack.
     */
    public void openForum(Long moduleId, String forumId, String parentForumId) {
        ForumModule forumData = appContext.forumHelper
                .getForumModule(moduleId);
        final ForumInfo forumInfo = appContext.forumHelper
                .getForumInfo(moduleId, forumId);
        // An id the helper cannot resolve makes the tap do nothing.
        if (forumInfo == null) {
            return;
        }

        // check if this forum has subforums
        boolean hasSubForum = false;
        // Expandable forums browse deeper regardless, so only non-expandable forums are scanned
        // for children.
        if (!forumInfo.expandable) {
            for (ForumInfo topic : forumData.forums) {
                if (topic.parentId.equals(forumId)) {
                    hasSubForum = true;
                    break;
                }
            }
        }

        // browse into categories and forums with subforums, otherwise show
        // the forum's topics
        if ((forumInfo.expandable || hasSubForum)
                && !forumId.equals(parentForumId)) {
            // Browsing deeper needs both a reason to expand and a forumId different from the
            // parent; for the self row both ids match, so it falls to the topic list. New browse
            // fragments get the ForumId and ModuleId keys read in onActivityCreated.
            Fragment newFragment = new ForumBrowseFragment();
            Bundle args = new Bundle();
            args.putString("ForumId", forumId);
            args.putLong("ModuleId", moduleId);
            newFragment.setArguments(args);

            // Requires this fragment to be nested in the root fragment whose child manager owns
            // forum_browse_root_frame.
            FragmentTransaction transaction = getParentFragment()
                    .getChildFragmentManager().beginTransaction();

            // Put this forum into the root frame, and add the transaction to
            // the back stack so the user can navigate back
            transaction.replace(R.id.forum_browse_root_frame,
                    newFragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");

            // Commit the transaction
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } else {
            final ForumTopicFragment topicFragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            // ForumTopicFragment reads different argument keys from the browse fragment, and is
            // given the browse display mode.
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE",
                    BrowseMode.Browse);
            topicFragment.setArguments(args);

            // Put this forum into the root frame, and add the transaction to
            // the back stack so the user can navigate back
            FragmentTransaction transaction = getParentFragment()
                    .getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame,
                    topicFragment, "ForumTopicFragment");
            transaction.addToBackStack("ForumTopicFragment");

            // Commit the transaction
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the layout parameters on the root element of forum_browse
        // are not applied from a container.
        return inflater.inflate(R.layout.forum_browse, null);
    }

    /**
     * Fades the progress bar out and lets ProgressHideListener hide it at the end; does nothing
     * when the view is gone.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView()
                        .findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressHideListener(
                        progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * A view animation does not change visibility, so without this listener setting GONE the bar
     * would reappear when the fade ends.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Unlike the fade-out, this has no view check; a missing view raises an exception that is
     * logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(
                    R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The title comes from the module name at the top level and from the selected forum name below
     * it, both run through TextFormatter, then tinted with the foreground color chosen for the
     * action bar background.
     */
    public void updateTitle() {
        try {
            SpannableString s;
            if (selectedTopic == null) {
                s = new SpannableString(
                        TextFormatter
                                .format(appContext, module.getName()));
            } else {
                s = new SpannableString(
                        TextFormatter.format(appContext,
                                selectedTopic.name));
            }

            // The span covers the whole string so every character takes the contrasting color.
            s.setSpan(
                    new ForegroundColorSpan(
                            ColorUtils.getForegroundColor(
                                    appContext.themeManager.getThemeConfig().ActionBarBgColor)), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AppCompatActivity ac = (AppCompatActivity) getActivity();

            ac.getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            // Exceptions without a message are dropped without logging.
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Reads the arguments, builds the list with its header, and starts or reuses the load; it
     * relies on onCreate having set appContext and on the view already existing.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle bundle = getArguments();
            // ModuleId is expected in every argument bundle; both the root fragment and openForum
            // supply it.
            long moduleId = bundle.getLong("ModuleId");
            this.moduleId = moduleId;
            module = appContext.database
                    .getModule(moduleId);

            this.forum = appContext.forumHelper
                    .getForumModule(moduleId);

            // Without ForumId the screen is the module's top level, so forumId goes back to "-1"
            // and no forum is selected.
            if (bundle.containsKey("ForumId")) {
                this.forumId = bundle.getString("ForumId");
                this.selectedTopic = appContext.forumHelper
                        .getForumInfo(moduleId, forumId);
            } else {
                this.forumId = "-1";
                this.selectedTopic = null;
            }

            View view = getView();

            // list view
            listView = (ObservableListView) view
                    .findViewById(R.id.list);

            // the first header is a blank view that allows room for the actionbar to be semi transparent
            headerView = new View(getActivity());
            // The blank header is the action bar height plus 54 dp tall, so the first row starts
            // below a translucent action bar; with a 56 px bar at density 1 that is 110 px.
            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.dpToPx(appContext, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            // The list stays hidden until a load result decides between it and the empty text.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int pos,
                                        long id) {
                    // skip the header view
                    selectedIndex = pos - 1;
                    // The header occupies list position 0, so a tap on the first forum gives pos 1
                    // and adapter index 0.
                    openItem(selectedIndex);
                }
            });

            // A task that outlived a view recreation, because the instance was retained, is
            // reused: a finished one has its adapter put on the new list, and a running one sets
            // it on the new listView field in onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);

                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);

                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation of this fragment starts the load.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Only the cast matters; a host that does not implement the interface gets a
            // ClassCastException naming the activity.
            OnHeadlineSelectedListener listener = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // report activity has menu
        setHasOptionsMenu(true);

        // Both casts assume the host is MainActivity and the application is ApplicationContext;
        // every later callback reads these fields.
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity()
                .getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu
                    .findItem(R.id.menu_search);

            // The check below sets visibility again in both of its branches, so its result is what
            // the menu shows.
            if (appContext.uiSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // search view
            if (!forum.canSearch()
                    && !forum
                    .isLoggedIn()) {
                // Search is hidden only when the forum neither allows searching nor has a
                // logged-in user; either one is enough to show it.
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem
                        .getActionView();
                setupSearchView();
            }

            // Icons are grey unless the action bar background calls for a white foreground, in
            // which case they are tinted white to match the title.
            if (ColorUtils.getForegroundColor(appContext.themeManager
                    .getThemeConfig().ActionBarBgColor) != Color.WHITE) {
                item.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, item,
                        R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext,
                        searchMenuItem, R.color.grey600);
            } else {
                item.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, item,
                        R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext,
                        searchMenuItem, R.color.white);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Configures the SearchView taken from the menu and routes its query and close events back to
     * this fragment.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // Set the searchable configuration
            SearchManager searchManager = (SearchManager) appContext
                    .getSystemService(Context.SEARCH_SERVICE);
            // The searchable info comes from the host activity's component.
            if (searchManager != null) {
                SearchableInfo searchableInfo = searchManager
                        .getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            // Set up the query listener
            searchView.setOnQueryTextListener(this);
            // Detect SearchView close
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // search
        Intent intent = new Intent(appContext,
                ForumSearchActivity.class);
        // The search runs in ForumSearchActivity, which receives the module id and the raw query.
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", newText);
        appContext.startActivity(intent);

        // collapse Actionbar
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            // Collapsing closes the expanded search field once the search screen has been started.
            searchMenuItem.collapseActionView();
        }

        // Returning true marks the submit as handled, so the SearchView does not launch its own
        // search intent.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // false leaves typing to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same reset as pull-to-refresh, but here a new task starts also when none exists yet; a
        // running task is left to finish.
        if (item.getItemId() == R.id.menu_refresh) {
            // clean up
            appContext.forumHelper
                    .clearForums(moduleId);
            appContext.forumHelper
                    .clearTopics(moduleId);

            forum.forums = null;

            if (loadTask == null
                    || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        // The superclass result is returned, so the refresh item is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            // The title is set on each resume, so returning to this level through the back stack
            // puts its forum name back.
            updateTitle();

            // The search text view belongs to the activity layout; search mode 2 shows it, and a
            // tap on it expands the menu search item.
            TextView searchText = (TextView) getActivity().findViewById(
                    R.id.app_bar_search);

            searchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.uiSettings.getSearchMode() == 2) {
                searchText.setVisibility(View.VISIBLE);
            } else {
                searchText.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // pull down to reload
        // Retrieve the SwipeRefreshLayout
        refreshLayout = (MultiSwipeRefreshLayout) view
                .findViewById(R.id.swipe_container);
        // Pull events come to onRefresh; the progress offsets set below push the spinner down by
        // the action bar height plus 50 dp so it appears under the translucent bar.
        refreshLayout.setOnRefreshListener(this);

        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        // Only pull events on these views start a refresh
        refreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

        // update progress view
        refreshLayout.setProgressViewOffset(false,
            getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin) + (getActionBarHeight() + DimenUtils.dpToPx(getContext(), 50)),
                getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin) + (getActionBarHeight() + DimenUtils.dpToPx(getContext(), 50)));

        // The background follows the theme so the area around the list matches the row colors
        // chosen in TopicAdapter.
        if (appContext.themeManager.isDarkTheme()) {
            refreshLayout.setBackgroundColor(getResources().getColor(
                    R.color.main_background_dark));
        } else {
            refreshLayout.setBackgroundColor(getResources().getColor(
                    R.color.main_background_light));
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // hide and show bottom tab
        if (scrollState == ScrollState.UP) {
            // An UP state hides the app bar and player bar together, a DOWN state shows them; each
            // acts only when the bar is not already in that state.
            if (mainActivity.isAppBarVisible()) {
                mainActivity.hideAppBar(
                        null);
                appContext.mediaController
                        .hidePlayerBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isAppBarVisible()) {
                mainActivity.showAppBar(
                        null);
                appContext.mediaController
                        .showPlayerBar();
            }
        }
    }

    /**
     * Reads the theme's actionBarSize as pixels; the -1 default is returned when the attribute has
     * no value.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Set in onActivityCreated; the item click handler's offset of one depends on this being the
     * only header.
     */
    public View headerView;
}
