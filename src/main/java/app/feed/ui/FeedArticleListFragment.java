/*
 * Shows a scrolling list of feed articles, loaded from the local database or, in preview mode,
 * parsed live from a link, with the display type taken from the fragment arguments.
 * onActivityCreated reads the arguments and then either calls reload() or rebuilds the layout
 * around an adapter the fragment already holds. reload() runs RefreshTask, whose onPostExecute
 * calls setupLayout to build a FeedItemAdapter and a GridLayoutManager sized by module layout and
 * screen width. RefreshTask puts a null header row at index 0, and insertPlaceholders may add
 * evenly spaced null rows. LoadMoreTask appends 50-row pages as the EndlessScrollListener fires.
 * Per-item actions run as AsyncLoadTask subclasses that write to the database and then refresh the
 * row.
 */
package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.provider.SuggestionProvider;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.roznama.records.R;

import app.feed.core.type.DisplayType;
import app.feed.core.type.FeedType;
import app.feed.data.ConfigHelper;
import app.helper.AsyncLoadTask;
import app.helper.MenuIconTinter;
import app.helper.TextFormatter;
import app.feed.model.FeedQuery;
import app.feed.parser.AtomParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;
import app.feed.receiver.BroadcastCallback;
import app.feed.receiver.CallbackBroadcastReceiver;
import app.feed.ui.adapter.FeedItemAdapter;
import app.util.ColorUtils;
import app.util.DimenUtils;
import app.util.ErrorLogger;
import app.feed.widget.HostCallbacks;
import app.feed.widget.MenuSheetView;
import app.feed.widget.ThemedBottomSheetDialog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment itself is the listener for its search view, swipe refresh layout, observable scroll
 * view, broadcast receiver, host actions and layout picker. Those widgets therefore call straight
 * back into the methods below, and each registration in onActivityCreated, setupSearchView or
 * onResume points at this instance.
 */
public class FeedArticleListFragment extends Fragment implements BroadcastCallback, SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, HostCallbacks, LayoutPickerDialog.OnLayoutChangeListener
{

    public static final Uri placeholderUri =
            Uri.parse("assets://html/pixel.webp");
    /**
     * Created on the thread that constructs the fragment. onRefresh uses it to force the swipe
     * spinner off one second after a pull, whether or not the reload and sync it started have
     * finished.
     */
    public final Handler handler = new Handler();
    public ApplicationContext appContext;
    /**
     * Stays null when the arguments carry no ModuleId, as for the All list, a preview or a search
     * started from the All list. RefreshTask then sets module to null, onPrepareOptionsMenu hides
     * the layout entry, and onRefresh falls back to syncing everything.
     */
    public Long moduleId = null;
    /**
     * Looked up in modulesById by RefreshTask on every reload; in preview mode it is a new empty
     * Module instead. Its layout string picks the adapter, span count and background in
     * setupLayout and the placeholder spacing in insertPlaceholders.
     */
    public com.appyet.data.Module module;
    public List<String> previewImages;
    public String previewLink;
    public String previewTitle;
    public MainActivity mainActivity;
    public MenuItem searchMenuItem = null;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Counts calls to showRefreshAfterDelay since the last stopRefreshingNow. Any non-zero value
     * lets a pending delayed spinner appear. stopRefreshingNow sets it back to zero instead of
     * decrementing it, so one finishing task cancels the spinner for all of them.
     */
    public int refreshCounter = 0;
    public ArticleListCallback callback;
    public FeedItemAdapter adapter;
    public ObservableRecyclerView recyclerView;
    /**
     * Starts at -1 until onActivityCreated reads the current configuration. onConfigurationChanged
     * and onResume compare it with the live orientation to decide whether the layout manager must
     * be rebuilt for a new column count.
     */
    public int orientation = -1;
    public EndlessScrollListener endlessScrollListener;
    /**
     * Feed item id of the first fully visible row, captured in onConfigurationChanged.
     * scrollToSavedItem looks it up and clears it in its finally block, so it is used at most
     * once.
     */
    public Long scrollToItemId;
    public MultiSwipeRefreshLayout swipeRefresh;
    public TextView emptyView;
    /**
     * Both tables are filled in the background by RefreshTask and passed to every FeedItemAdapter
     * that setupLayout builds. feedsById is also published as appContext.feedCache.feedsById, so
     * other code reading the cache sees this same table.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    /**
     * Layout manager state saved in onPause, onSaveInstanceState, on an orientation change, or
     * restored from the bundle. setupLayout applies it to the next manager it creates and then
     * nulls it, so an old position is never applied twice.
     */
    public Parcelable listState;
    /**
     * The running or last page load. onLoadMore starts a new one only when this is null or its
     * status is PENDING or FINISHED, so scrolling cannot start two loads at once.
     */
    public LoadMoreTask loadMoreTask = null;
    public CallbackBroadcastReceiver downloadReceiver;
    public boolean hideTabStrip = true;
    public String searchTerm;
    /**
     * Counts pages loaded after the first query. RefreshTask resets it to 0, and LoadMoreTask
     * increments it before computing its offset. It is passed to the article view through
     * openItem.
     */
    public int pageIndex = 0;
    /**
     * After RefreshTask, this is the number of articles before the placeholders and header are
     * added. After LoadMoreTask, it is the adapter's full row count.
     */
    public int itemCount;
    /**
     * Defaults to true but onCreate sets it false. LoadMoreTask sets it true once a page comes
     * back empty or with fewer than 50 rows, and while it is true LoadMoreTask runs no query.
     */
    public boolean endReached = true;
    public TextView appBarSearchView;
    public SearchView searchView;
    /**
     * Set in onPause so that the next onResume runs updateItems once. That pass picks up read,
     * star and position changes made elsewhere while this list was hidden.
     */
    public boolean paused = false;
    public DisplayType displayType;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    /**
     * Row limit of the first query. RefreshTask makes it at least 50, or the current adapter size
     * when that is larger, so a reload keeps the depth already scrolled to. LoadMoreTask offsets
     * its pages from it.
     */
    public long pageSize;
    /**
     * onResume schedules the first refreshVisibleItems run here one second after resuming. onPause
     * removes everything pending on it by passing a null token.
     */
    public Handler delayHandler = new Handler();
    /**
     * A single shared instance, so the same object can be posted by onResume, removed by onPause,
     * and reposted by refreshVisibleItems to keep its one-second polling loop going.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItems();
        }
    };

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            callback = (ArticleListCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) (getActivity().getApplicationContext());
        mainActivity = (MainActivity) getActivity();

        pageIndex = 0;
        endReached = false;
        scrollToItemId = null;


        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called and the
        // search, sort, layout and delete entries never appear.
        setHasOptionsMenu(true);
        appContext.settings.init();

        // itemSpacing enters the width thresholds in setupLayout and insertPlaceholders as 640 +
        // itemSpacing * 2 + 20. Both methods read this same field, so they agree on whether the
        // screen counts as one or two columns.
        this.itemSpacing = DimenUtils.dpToPx(appContext, 0);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // restore list's scroll position
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            final View contentView = getView();

            // The app bar, tab strip and tab frame belong to the activity's layout rather than
            // this fragment's view, so they are looked up on the activity; the empty view and list
            // come from the fragment's own view.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = contentView.findViewById(R.id.empty);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = contentView.findViewById(R.id.feeditem_recycler);
            // The recycled view pool comes from appContext, so row views inflated by one list
            // fragment can be reused by another RecyclerView that shares the same pool.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = contentView.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            // add colors
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            // Registering the empty view and its container as swipeable children lets a
            // pull-to-refresh start even when the list is hidden because there are no articles.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("DisplayType")) {
                String displayTypeStr = arguments.getString("DisplayType");
                // Without a ModuleId (a preview, or a search from the All list) moduleId stays null,
                // so the layout entry, which needs a module, stays hidden.
                this.moduleId = arguments.containsKey("ModuleId") ? arguments.getLong("ModuleId") : null;

                // Each recognised string sets displayType and copies only the extras that type
                // needs: SearchTerm for Search, and PreviewLink, PreviewTitle and PreviewImages
                // for Preview. With no DisplayType argument at all, the list shows every article
                // as DisplayType.All.
                if (displayTypeStr.equals("Module")) {
                    this.displayType = DisplayType.Module;
                } else if (displayTypeStr.equals("Search")) {
                    this.displayType = DisplayType.Search;
                    searchTerm = arguments.getString("SearchTerm");
                } else if (displayTypeStr.equals("FeedQuery")) {
                    this.displayType = DisplayType.FeedQuery;
                } else if (displayTypeStr.equals("Feed")) {
                    // A "Feed" argument is given the Module display type, so a single feed's list
                    // is queried by moduleId exactly like a module list.
                    this.displayType = DisplayType.Module;
                } else if (displayTypeStr.equals("FeedGroup")) {
                    this.displayType = DisplayType.FeedGroup;
                } else if (displayTypeStr.equals("Preview")) {
                    this.displayType = DisplayType.Preview;
                    previewLink = arguments.getString("PreviewLink");
                    previewTitle = arguments.getString("PreviewTitle");
                    previewImages = arguments.getStringArrayList("PreviewImages");
                } else if (displayTypeStr.equals("Download")) {
                    this.displayType = DisplayType.Download;

                } else if (displayTypeStr.equals("Media")) {
                    this.displayType = DisplayType.Media;

                }
            } else {
                this.displayType = DisplayType.All;
            }

            // HideTabStrip defaults to true, so a fragment created without arguments hides the
            // activity's tab strip.
            if (arguments != null && arguments.containsKey("HideTabStrip")) {
                this.hideTabStrip = arguments.getBoolean("HideTabStrip");
            } else {
                this.hideTabStrip = true;
            }

            if (this.hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // A list hosted inside TabPagerFragment leaves the app bar as it is; with any other
            // parent, or none, the app bar is reset.
            if (!(getParentFragment() instanceof TabPagerFragment)) {
                mainActivity.resetAppBar();
            }

            // restore instance state
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }
            appContext.analytics.trackScreen("FeedArticleList");
            orientation = getActivity().getResources().getConfiguration().orientation;
            // The adapter is already set when the same fragment instance outlives its view, as a
            // retained search fragment does. In that case only the layout manager and visibility
            // are rebuilt around the existing rows, with no database query.
            if (adapter == null) {
                // SETUP ADAPTER FOR FIRST TIME
                reload();
            } else {
                // Restore the existing adapter
                setupLayout(false, null, false, false);

                // A count of 1 means only the null header row is present, so the list has no
                // articles and the empty view is shown instead.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ConfigHelper.apply(getActivity());
            if (this.recyclerView.getLayoutManager() != null && adapter != null) {
                FeedItem firstVisibleItem = adapter.getItem(((GridLayoutManager) this.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (firstVisibleItem != null) {
                    scrollToItemId = firstVisibleItem.getFeedItemId();
                }
            }
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);

                // insertPlaceholders with isRemove true strips every null row, including the
                // header, and reinserts placeholders at the spacing for the new width. The header
                // is then put back at index 0. Nothing is touched when placeholders are disabled.
                if (adapter != null && adapter.getItems() != null && !appContext.placeholdersDisabled) {
                    insertPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }


            // With a layout manager still attached, this only resets the background. After the
            // orientation branch above has detached the manager, it builds a new one with the span
            // count for the new width.
            setupLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.uiSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);

            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // The magnifier is tinted white when white is the readable foreground colour on the
            // theme's action bar colour, and grey otherwise.
            if (ColorUtils.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override public boolean isHostActionHandled() {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider",
                SuggestionProvider.MODE);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment newFragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // The All list has no moduleId; the search covers every module either way.
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);

        newFragment.setArguments(args);
        // The retained search fragment keeps its adapter field when the activity is recreated,
        // which is the case onActivityCreated handles by reusing the adapter.
        newFragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, newFragment, "ContentFrameFragment");
        // Add this transaction to the back stack
        ft.addToBackStack(null);
        // Commit the transaction
        ft.commit();

        // Collapsing the action view closes the search field on this list, so it is not left open
        // when the user comes back.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    public final String getSuggestionText(int position) {
        // The suggestions adapter returns a cursor positioned at the clicked row, and the visible
        // suggestion text is read from its SUGGEST_COLUMN_TEXT_1 column.
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    @Override
    public boolean onSuggestionClick(int position) {
        String name = getSuggestionText(position);
        // Passing true as the submit flag sends the suggestion through onQueryTextSubmit, so a
        // tapped suggestion opens a search list just like a typed query.
        searchView.setQuery(name, true);
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Maps a click or menu position to an adapter position, and is currently the identity. The
     * context menu and the bottom sheet both route through it, so any future header offset needs
     * changing only here.
     */
    public final int positionOf(int position) {
        return position;
    }

    public final FeedItem getFeedItemAt(int position) {
        return adapter.getItem(position);
    }

    public final void registerDownloadReceiver() {
        // The receiver forwards each broadcast of appContext.refreshAction to onBroadcastReceived.
        // onResume registers it and onPause unregisters it, so the two calls must stay paired.
        downloadReceiver = new CallbackBroadcastReceiver(this);
        IntentFilter incomingDownloadFilter = new IntentFilter(appContext.refreshAction);
        getActivity().registerReceiver(downloadReceiver, incomingDownloadFilter);
    }

    public final void unregisterDownloadReceiver() {
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this is only valid after a matching registerDownloadReceiver.
        getActivity().unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onLayoutChanged(String layout) {
        // reload adapter
        module.setLayout(layout);

        List<FeedItem> items = adapter.getItems();
        // only insert placeholders when they are enabled
        if (!appContext.placeholdersDisabled) {
            // insert placeholders
            insertPlaceholders(items, true, false);
            // insert header place holder
            items.add(0, null);
        }

        // Detaching both makes setupLayout build a fresh adapter for the new row layout and a
        // fresh manager for the new span count. restoreScrollPosition true forces the new manager
        // as well.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        setupLayout(true, items, false, true);


        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public final void setupScrollListener() {
        // Page size for load-more queries; it is also the floor applied to pageSize below.
        final long LOAD_MORE = 50;


        // Without a layout manager there is nothing for EndlessScrollListener to measure, so no
        // new listener is created in this case.
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {

        } else {
            if (endlessScrollListener == null) {


                // Both branches create a listener bound to the current GridLayoutManager, since a
                // listener keeps the manager it was built with and setupLayout may have just
                // replaced it.
                endlessScrollListener = new EndlessScrollListener(
                        ((GridLayoutManager) recyclerView.getLayoutManager())
                ) {
                    @Override
                    public void onLoadMore(int pageNumber) {


                        // A new LoadMoreTask starts only when none exists or the last one is
                        // PENDING or FINISHED. A running load therefore absorbs further scroll
                        // triggers.
                        if (loadMoreTask == null ||
                                loadMoreTask.getStatus() == AsyncLoadTask.TaskStatus.PENDING
                                || loadMoreTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                endlessScrollListener =
                        new EndlessScrollListener(
                                ((GridLayoutManager) recyclerView.getLayoutManager())
                        ) {
                            @Override
                            public void onLoadMore(int pageNumber) {


                                if (loadMoreTask == null ||
                                        loadMoreTask.getStatus() == AsyncLoadTask.TaskStatus.PENDING
                                        || loadMoreTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                                    loadMoreTask = new LoadMoreTask();
                                    loadMoreTask.execute();
                                }
                            }
                        };
                // This happens only when replacing an earlier listener. pageSize becomes the
                // count of loaded articles (the header and placeholder nulls left out) once it
                // exceeds 50, and pageIndex starts over, so the next page reads on from there.
                long loaded = 0;
                if (adapter != null) {
                    for (FeedItem item : adapter.getItems()) {
                        if (item != null) {
                            loaded++;
                        }
                    }
                }
                pageIndex = 0;
                // For example, with 120 articles loaded, pageSize becomes 120, and the next
                // LoadMoreTask raises pageIndex to 1 and reads 50 rows from offset 120 + 0 * 50 =
                // 120. With 30 loaded, pageSize stays 50.
                if (loaded > LOAD_MORE) {
                    pageSize = loaded;
                } else {
                    pageSize = LOAD_MORE;
                }
            }
        }
        // Clearing first leaves exactly one endless listener attached, however many times
        // setupLayout has run.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(endlessScrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setCurrentListFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }

        // The hint toast appears on every resume while read items are hidden, not just once.
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);


        appBarLayout.setExpanded(true);
        if (mainActivity.isPanelOpen()) {
            mainActivity.closePanel(null, false);
        }

        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);

        // The app bar search field is used only for top-level lists in search mode 2. Lists
        // embedded in EmbeddedFeedFragment and preview lists hide it.
        if (!(getParentFragment() instanceof EmbeddedFeedFragment) && displayType != DisplayType.Preview) {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the app bar field expands the menu's search action view, so it
                        // relies on onCreateOptionsMenu having set searchMenuItem.
                        searchMenuItem.expandActionView();

                    }
                });

                if (appContext.uiSettings.getSearchMode() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        } else {
            appBarSearchView.setVisibility(View.GONE);
        }


        registerDownloadReceiver();

        appContext.screenTracker.setScreen(FeedType.FeedArticleView);

        // Only re-layout if the orientation has changed
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Update item when resumed
        if (paused) {
            updateItems();
            paused = false;
        }

        // BottomSheetBehavior.from needs the bottom_sheet_frame view to carry a
        // BottomSheetBehavior, and the cast further needs it to be a BottomSheetBehaviorEx. The
        // callback is removed again in onPause.
        BottomSheetBehavior<FrameLayout> behavior =
                BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        BottomSheetBehaviorEx behaviorEx = (BottomSheetBehaviorEx) behavior;
        behaviorEx.addBottomSheetCallback(bottomSheetCallback);
        // Starts the one-second polling loop; refreshVisibleItems reposts itself after each run.
        delayHandler.postDelayed(refreshRunnable, 1000);

        Resources r = getResources();
        int initialOffset = r.getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = r.getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int toolbarOffset = getToolbarOffset();

        // The spinner is pushed below the toolbar. For example, a portrait list without a parent
        // fragment adds 56 dp, converted to pixels, to both the start margin and the end margin
        // resources.
        swipeRefresh.setProgressViewOffset(false, initialOffset + toolbarOffset, toolbarOffset + endMargin);

        if (!appContext.placeholdersDisabled) {
            mainActivity.refreshBottomBar();
        }
    }


    /**
     * Reloads the list each time the activity's bottom sheet settles in the hidden or collapsed
     * state. It is registered only between onResume and onPause, so a paused list does not reload
     * this way.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    try {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            reload();
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            reload();
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            };

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.setActive(false);
        }
        // Unregister the download complete broadcast
        unregisterDownloadReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        // A null token removes every pending runnable and message on delayHandler, including the
        // scheduled refreshRunnable.
        delayHandler.removeCallbacksAndMessages(null);
        BottomSheetBehavior<FrameLayout> behavior =
                BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        BottomSheetBehaviorEx behaviorEx = (BottomSheetBehaviorEx) behavior;

        behaviorEx.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onBroadcastReceived(Intent message) {
        try {
            if (this.isVisible()) {
                reload();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int positionForAdapter = info.position;
            int position = positionOf(positionForAdapter);
            FeedItem item = getFeedItemAt(position);
            if (item == null) {
                return;
            }

            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }

            MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataModuleFeed != null) {
                deleteMenuItem.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                deleteMenuItem.setVisible(true);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {


            int positionForAdapter = info.position;
            int position = positionOf(positionForAdapter);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isAppBarVisible()) {
                mainActivity.hideAppBar(null);
                appContext.mediaController.hidePlayerBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isAppBarVisible()) {
                mainActivity.showAppBar(null);
                appContext.mediaController.showPlayerBar();
            }
        }
    }

    public final void setItemListeners() {
        // A tap opens the article pager at that position. A long press shows the bottom sheet and
        // returns true, so the long press is consumed and no tap follows.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((view, position, itemView) -> openItem(position));

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((view, position, itemView) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * Scans every adapter row for scrollToItemId and scrolls so the match sits offset rows below
     * the top. For example, a match at row 20 in a grid with spanCount 6 scrolls to 14. The loop
     * does not stop at the first hit.
     */
    public final void scrollToSavedItem(int offset) {
        try {
            if (scrollToItemId != null) {
                if (adapter != null) {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        FeedItem item = adapter.getItem(i);
                        if (item != null && item.getFeedItemId().equals(scrollToItemId)) {
                            this.recyclerView.getLayoutManager().scrollToPosition(i - offset);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            // Clearing in finally makes the saved id one-shot, even when the scan throws.
            scrollToItemId = null;
        }
    }

    /**
     * Passes the adapter's whole row list, nulls included, plus the query context and paging state
     * (pageIndex, endReached) to the host activity. The position is an adapter position, so it
     * counts the header row.
     */
    public final void openItem(int position) {

        callback.openArticleList(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * The current sort order is pre-checked in the dialog. Choosing an entry saves it and discards
     * the adapter, so RefreshTask's onPostExecute goes through setupLayout(true, ...) and builds a
     * new adapter for the re-sorted rows.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            builder.setSingleChoiceItems(items, appContext.settings.getArticleSortOrder(), new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int item) {

                                             appContext.settings.setArticleSortOrder(item);

                                             adapter = null;
                                             recyclerView.setAdapter(null);
                                             reload();

                                             dialog.dismiss();
                                         }
                                     }
            );
            builder.show();
        } catch (Exception e) {
            ErrorLogger.log(e);

        }
    }

    /**
     * The dialog gets the module and this fragment as listener, so the chosen layout comes back
     * through onLayoutChanged.
     */
    public final void showLayoutDialog() {
        LayoutPickerDialog layoutDialog = LayoutPickerDialog.newInstance();
        layoutDialog.moduleId = moduleId;
        layoutDialog.module = module;
        layoutDialog.layoutChangeListener = this;

        layoutDialog.show(getActivity().getSupportFragmentManager(), "LayoutPickerDialog");

        layoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Builds a bottom-sheet menu for one row, hiding entries that do not apply. With module null,
     * as in the All list, or in preview mode, a long press shows nothing.
     */
    public final void showItemMenu(int position) {

        if (this.module == null) {
            return;
        }

        if (displayType == DisplayType.Preview) {
            return;
        }


        position = positionOf(position);

        final FeedItem feedItem = getFeedItemAt(position);
        if (feedItem == null) {
            return;
        }

        final int fposition = position;

        MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        int theme =
                appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;

        // The sheet theme follows the app theme, and the background drawable set below is chosen
        // by the same dark-theme check.
        final ThemedBottomSheetDialog baseDialog = new ThemedBottomSheetDialog(getActivity(), theme);

        MenuSheetView menuSheet =
                new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The sheet is dismissed before the action runs, so a slow action does not
                        // leave it on screen.
                        if (baseDialog.isShowing()) {
                            baseDialog.dismiss();
                        }

                        if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                            toggleStar(fposition);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                            toggleRead(fposition);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                            gotoChannel(fposition);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                            togglePlayed(fposition);
                        } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                            deleteItem(fposition);
                            return true;
                        } else if (item.getItemId() == R.id.menu_media_download) {
                            downloadItem(fposition);
                            return true;
                        } else if (item.getItemId() == R.id.menu_delete) {
                            // After deleting, resuming or pausing a download, refreshItem rebinds
                            // this row at once instead of waiting for the next polling pass.
                            appContext.mediaController.deleteDownload(feedItem);
                            adapter.refreshItem(feedItem);
                            return true;
                        } else if (item.getItemId() == R.id.menu_resume) {
                            appContext.mediaController.resumeDownload(feedItem);
                            adapter.refreshItem(feedItem);
                            return true;
                        } else if (item.getItemId() == R.id.menu_pause) {
                            appContext.mediaController.pauseDownload(feedItem);
                            adapter.refreshItem(feedItem);
                        }

                        return true;
                    }
                }, appContext.themeManager.isDarkTheme());

        // Ids collected here are hidden when inflateMenu builds the sheet from
        // feeditem_context_menu; duplicates in the list are harmless.
        List<Integer> hidingItemIds = new ArrayList<Integer>();

        if (metadataModuleFeed != null) {
            // Delete is hidden only when this feed has metadata and either it or the global
            // setting forbids deleting.
            if (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete) {
                hidingItemIds.add(R.id.feeditem_context_menu_delete);
            }
        }

        // Go to channel is offered only in FeedQuery and FeedGroup modules, not in lists without one.
        if (module == null || !module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hidingItemIds.add(R.id.feeditem_context_menu_goto_channel);
        }


        Download downloading = null;

        // Enclosure download entries follow the tracker state for the media URL. With no download,
        // only download is offered. While downloading, pause and delete are offered; when failed,
        // stopped or queued, resume and delete; when completed, delete alone. Other states keep
        // pause, resume and delete.
        if (feedItem.getEnclosureLink() != null) {
            // For an item with an enclosure, a missing download manager ends the method, so no
            // sheet is shown at all.
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            downloading =
                    ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if (downloading == null) {
                hidingItemIds.add(R.id.menu_resume);
                hidingItemIds.add(R.id.menu_pause);
                hidingItemIds.add(R.id.menu_delete);
            } else {
                hidingItemIds.add(R.id.menu_media_download);

                if (downloading.state == Download.STATE_DOWNLOADING) {
                    hidingItemIds.add(R.id.menu_resume);
                }
                if (downloading.state == Download.STATE_FAILED
                        || downloading.state == Download.STATE_STOPPED
                        || downloading.state == Download.STATE_QUEUED) {
                    hidingItemIds.add(R.id.menu_pause);
                }
                if (downloading.state == Download.STATE_COMPLETED) {
                    hidingItemIds.add(R.id.menu_resume);
                    hidingItemIds.add(R.id.menu_pause);
                }
            }
        } else {
            hidingItemIds.add(R.id.menu_resume);
            hidingItemIds.add(R.id.menu_pause);
            hidingItemIds.add(R.id.menu_delete);
            hidingItemIds.add(R.id.menu_media_download);
            hidingItemIds.add(R.id.feeditem_context_menu_toggle_played);
        }


        // This governs R.id.menu_download, a separate entry from menu_media_download. It is
        // offered only when no download exists yet for the media URL.
        boolean canDownload;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            canDownload = ExoDownLoadManger.getSingle().getExoDownloadTracker()
                    .getDownload(feedItem.getMediaUrl()) == null;
        } else {
            canDownload = false;
        }
        if (!canDownload) {

            hidingItemIds.add(R.id.menu_download);
        }
        // The global podcast-download setting overrides the state checks above and hides every
        // download entry.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hidingItemIds.add(R.id.menu_resume);
            hidingItemIds.add(R.id.menu_pause);
            hidingItemIds.add(R.id.menu_delete);
            hidingItemIds.add(R.id.menu_media_download);
        }
        menuSheet.inflateMenu(R.menu.feeditem_context_menu, hidingItemIds);
        if (appContext.themeManager.isDarkTheme()) {
            menuSheet.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuSheet.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Opening fully expanded, with collapsed skipped, shows the whole menu at once, and a
        // downward drag hides the sheet rather than stopping half-open.
        baseDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

                FrameLayout bottomSheet =
                        (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        baseDialog.setContentView(menuSheet);
        baseDialog.setCanceledOnTouchOutside(true);
        baseDialog.setCancelable(true);
        baseDialog.show();
    }

    public final void gotoChannel(int position) {
        // The target module is looked up in the background by OpenModuleTask, since it needs a
        // database read.
        new OpenModuleTask(position).execute();
    }

    /**
     * Zeroing the counter makes any still-pending showRefreshAfterDelay runnable do nothing. The
     * spinner itself is turned off 500 ms later.
     */
    public final void stopRefreshingNow() {
        refreshCounter = 0;
        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }, 500);
    }

    /**
     * The spinner appears only if no stopRefreshingNow has run within 500 ms. For example, a task
     * that finishes after 200 ms resets the counter to 0, so the runnable at 500 ms sees 0 and the
     * spinner never flashes.
     */
    public final void showRefreshAfterDelay() {
        this.refreshCounter++;
        this.swipeRefresh.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (refreshCounter > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }


    /**
     * Each toggle only queues its task. The task reads the item on the UI thread in onPreExecute,
     * writes it in the background, and refreshes the row afterwards.
     */
    public final void toggleStar(int position) {
        try {
            new StarToggleTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    public final void toggleRead(int position) {
        try {
            new ReadToggleTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    public final void togglePlayed(int position) {
        try {
            new PlayToggleTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    public void deleteItem(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null) {
            return;
        }

        // Marking the item deleted in memory first means a second delete on the same row, before
        // the list refreshes, queues no second task.
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for this item's media URL. A snackbar
     * confirms it for 6000 ms and the bottom bar is refreshed.
     */
    public void downloadItem(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null) {
            return;
        }

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker exoDownloadTracker =
                ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download downloading = exoDownloadTracker.getDownload(item.getMediaUrl());

        if (downloading == null) {

            // The download request id is the feed item id as a string, which collectDownloadIds
            // later parses back into a Long to find the items for the Download list.
            exoDownloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(),
                    item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            final Snackbar snackbar = Snackbar
                    .make(getActivity().findViewById(R.id.main_coordinator_layout),
                            getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);

            appContext.themeManager.styleSnackbar(snackbar);

            snackbar.show();
            mainActivity.refreshBottomBar();
        }
    }

    /**
     * Gathers the feed item ids of every tracked download. The Download display type passes them
     * to getFeedItemsWhere alongside its filter. Each request id is parsed with Long.valueOf, so
     * "42" becomes 42L.
     */
    public final List<Long> collectDownloadIds() {

        List<Long> ids = new ArrayList<Long>();
        for (Map.Entry<Uri, Download> download :
                ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {

            Download downloadItem = download.getValue();

            if (downloadItem != null && downloadItem.request != null) {
                ids.add(Long.valueOf(downloadItem.request.id));
            }
        }
        return ids;
    }

    /**
     * Confirming queues UnsubscribeTask, which deactivates the module and leaves this list.
     * Cancelling, or tapping outside the dialog, does nothing.
     */
    public final void confirmUnsubscribe() {
        try {
            final SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both dialog buttons share this listener, and only the positive
                            // button marks anything read.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                new MarkAllReadTask().execute();
                            }
                        }
                    };
            // When confirmation is turned off in settings, everything is marked read immediately.
            if (appContext.settings.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder =
                        new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message);
                builder.setPositiveButton(getString(R.string.ok), listener);
                builder.setNegativeButton(getString(R.string.cancel), listener);
                builder.show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * unreadOnly comes from the menu: false for delete all, true for delete all read. In
     * DeleteItemsTask, true limits the sweep to items that are already read.
     */
    public void confirmDeleteAll(final boolean unreadOnly) {
        try {
            final SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new DeleteItemsTask(null, true, unreadOnly).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.show();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public void onHostAction() {
        this.mainActivity.performHostAction();
    }

    @Override
    public void onRefresh() {

        // The spinner is forced off after one second regardless of when the reload and sync
        // finish.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);


        reload();
        if (this.displayType != DisplayType.Preview) {
            if (this.module != null && this.module.getType().equals("Feed")) {
                syncModule();
            } else {
                if (appContext.getActiveSyncCount() == 0) {

                    Toast.makeText(appContext, R.string.sync_started,
                            Toast.LENGTH_LONG).show();
                    appContext.syncService.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public final void syncModule() {
        appContext.syncService.syncModule(this.moduleId, true);
    }

    /**
     * Ties the menu's search view to the activity's searchable configuration, so recent
     * suggestions from SuggestionProvider appear. This fragment handles submit, suggestion clicks
     * and close.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Title priority is search term, then preview title, then the formatted module name. Nothing
     * changes until onResume has found the app bar search view, and a list with none of the three
     * keeps the existing title.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(this.searchTerm)) {
                    mainActivity.setToolbarTitle(this.searchTerm);
                } else if (!TextUtils.isEmpty(this.previewTitle)) {
                    mainActivity.setToolbarTitle(this.previewTitle);
                } else if (this.module != null) {
                    String title = TextFormatter.format(appContext, this.module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception e) {
            // Exceptions without a message are dropped silently; only those with a message are
            // logged.
            if (e.getMessage() != null) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.releaseMemory();
        super.onLowMemory();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                reload();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                reload();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;

            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadMenuItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenuItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeMenuItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadMenuItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllMenuItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadMenuItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByMenuItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenuItem = menu.findItem(R.id.menu_layout);
        if (this.displayType == DisplayType.Preview) {
            showReadMenuItem.setVisible(false);
            hideReadMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
            markAllReadMenuItem.setVisible(false);
            deleteAllMenuItem.setVisible(false);
            deleteAllReadMenuItem.setVisible(false);
            sortByMenuItem.setVisible(false);
            unsubscribeMenuItem.setVisible(false);
        } else {
            showReadMenuItem.setEnabled(true);
            hideReadMenuItem.setEnabled(true);
            if (appContext.settings.isHideRead()) {
                showReadMenuItem.setVisible(true);
                hideReadMenuItem.setVisible(false);
            } else {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllMenuItem.setVisible(false);
                deleteAllReadMenuItem.setVisible(false);
            }

            // Unsubscribe is hidden in every non-preview list, and the layout entry needs a
            // moduleId, since onLayoutChanged stores the choice on module.
            unsubscribeMenuItem.setVisible(false);
            layoutMenuItem.setVisible(moduleId != null);

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutMenuItem.setVisible(false);
            }

        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, listState);
        }
    }

    /**
     * generateAdapter builds a new adapter over items. A new layout manager is built only when
     * none is attached or restoreScrollPosition is true. saveScrollPosition scrolls back to
     * scrollToItemId afterwards. Each layout family returns from its own branch; unknown layouts
     * and a null module fall to the classic list at the end.
     */
    public final void setupLayout(boolean generateAdapter, List<FeedItem> items,
                             boolean saveScrollPosition, boolean restoreScrollPosition) {

        int columns;

        // calc column count
        android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Width in dp is pixels divided by density. For example, 1080 px at density 2.625 is about
        // 411 dp, one column; with itemSpacing 0, two columns need at least 660 dp.
        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity activity = getActivity();
        if (activity == null) {
            columns = 1;
        } else {

            if (dpWidth >= 640 + itemSpacing * 2 + 20) {
                columns = 2;
            } else {
                columns = 1;
            }

            // Both thresholds yield 2, so the column count is only ever 1 or 2.
            if (dpWidth >= 960 + itemSpacing * 2 + 20) {
                columns = 2;
            }

        }


        // A module without a layout gets the default layout from settings, written onto the module
        // itself. A preview module always takes this path.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                // Grid spans are three per column and tiles two per column. For example, two
                // columns give a six-span grid or a four-span tile layout.
                int spanCount = columns * 3;
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int layout = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = columns * 2;
                    layout = R.layout.feeditem_tile_item_classic_simple;
                }

                // The adapter's last argument is the span count plus one, so for the grid it is 7
                // with spanCount 6. The other branches pass their own count plus one.
                if (generateAdapter) {
                    adapter = new FeedItemAdapter(appContext, items,
                            module, feedsById, modulesById, layout,
                            -1, DimenUtils.dpToPx(appContext, 6), true, false,
                            module.getLayout(), mainActivity.getAdapterHelper(), spanCount + 1);

                    adapter.setHasStableIds(false);
                }

                // Configure recyclerview
                if (recyclerView.getLayoutManager() == null || restoreScrollPosition) {
                    // A new manager is made only when needed, so repeated calls with false keep
                    // the current scroll position and listeners.
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);
                    final int fullSpan = spanCount;

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            // Header, placeholder and type 0 rows take the full row; every other
                            // type takes one span. With spanCount 6, six cards share a row.
                            int viewType = adapter.getItemViewType(position);
                            switch (viewType) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return fullSpan;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                case 1:
                                    return 1;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // The saved state is applied before the manager is attached and then
                    // discarded, so it restores the position once.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    // The order matters here: setupScrollListener reads the newly attached layout
                    // manager, and decorations are cleared so rebuilt layouts do not stack spacing
                    // from earlier ones.
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    // Clear decorations
                    clearItemDecorations();

                    setItemListeners();
                    if (saveScrollPosition) {
                        // In a grid the saved item is placed spanCount rows below the top.
                        scrollToSavedItem(spanCount);
                    }
                }

                return;
            }

            // List layouts use one span per column and the card background in the light theme.
            // LIST_RICH swaps in the richer row layout, and both use the three-thumbnail layout as
            // the second row type.
            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }


                if (generateAdapter) {
                    int layout = R.layout.feeditem_list_item_classic_rich;
                    if (module.getLayout().equals("LIST_RICH")) {
                        layout = R.layout.feeditem_list_item_classic_rich_ex;
                    }

                    adapter =
                            new FeedItemAdapter(appContext, items, module, feedsById,
                                    modulesById, layout,
                                    R.layout.feeditem_list_item_classic_rich_3thumb,
                                    DimenUtils.dpToPx(appContext, 4), false, true,
                                    module.getLayout(), mainActivity.getAdapterHelper(), columns + 1);

                    adapter.setHasStableIds(false);
                }

                // Configure recyclerview
                if (recyclerView.getLayoutManager() == null || restoreScrollPosition) {
                    // Span lookup is the same as in the grid branch, with fullSpan equal to the
                    // column count.
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int fullSpan = columns;

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int viewType = adapter.getItemViewType(position);
                            switch (viewType) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return fullSpan;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                case 1:
                                    return 1;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();
                    // Clear decorations
                    clearItemDecorations();

                    setItemListeners();

                    if (saveScrollPosition) {
                        scrollToSavedItem(0);
                    }
                }
                return;
            }


            // Magazine cards use one span per column, times two for X2 and times three for X3. For
            // example, CARD_MAGAZINE_FLAT_X3 on two columns gives spanCount 6. The FLAT variants
            // use the flat card layouts, and both adapter row layouts are the same.
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int spanCount = columns;
                int layout = R.layout.feeditem_list_item_classic_mg_card_light;
                int layout2 = R.layout.feeditem_list_item_classic_mg_card_light;

                if (module.getLayout().contains("FLAT")) {
                    layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    layout2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;

                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = columns * 2;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layout2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = columns * 3;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layout2 = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }

                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    spanCount = columns * 2;
                    layout = R.layout.feeditem_list_item_classic_mg_card_light;
                    layout2 = R.layout.feeditem_list_item_classic_mg_card_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    spanCount = columns * 3;
                    layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    layout2 = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                }

                if (generateAdapter) {

                    adapter =
                            new FeedItemAdapter(appContext, items, module, feedsById,
                                    modulesById, layout, layout2,
                                    DimenUtils.dpToPx(appContext, 4), false, false,
                                    module.getLayout(), mainActivity.getAdapterHelper(), spanCount + 1);

                    adapter.setHasStableIds(false);
                }
                // Configure recyclerview
                if (recyclerView.getLayoutManager() == null || restoreScrollPosition) {
                    GridLayoutManager layoutManager =
                            new GridLayoutManager(appContext, spanCount);
                    final int fullSpan = spanCount;

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int viewType = adapter.getItemViewType(position);
                            switch (viewType) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return fullSpan;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                case 1:
                                    return 1;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    // Clear decorations
                    clearItemDecorations();

                    setItemListeners();
                    if (saveScrollPosition) {
                        // Card and list layouts other than the grid place the saved item one row
                        // below the top.
                        scrollToSavedItem(1);
                    }
                }


                return;
            }

            // Flat stroked cards use one span per column, with a three-thumbnail variant as the
            // second row layout.
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (generateAdapter) {
                    adapter =
                            new FeedItemAdapter(appContext, items, module, feedsById,
                                    modulesById,
                                    R.layout.feeditem_list_item_classic_nice_flat_stroke,
                                    R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                                    DimenUtils.dpToPx(appContext, 4), false, false,
                                    module.getLayout(), mainActivity.getAdapterHelper(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                // Configure recyclerview
                if (recyclerView.getLayoutManager() == null || restoreScrollPosition) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int fullSpan = columns;

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int viewType = adapter.getItemViewType(position);
                            switch (viewType) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return fullSpan;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return fullSpan;
                                case 0:
                                    return fullSpan;
                                case 1:
                                    return 1;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    // Clear decorations
                    clearItemDecorations();

                    setItemListeners();
                    if (saveScrollPosition) {
                        scrollToSavedItem(1);
                    }
                }


                return;
            }
        }
        // Fallback for a null module or an unrecognised layout name: the classic list, with the
        // layout name "LIST" passed to the adapter when there is no module.
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }


        if (generateAdapter) {
            adapter =
                    new FeedItemAdapter(appContext, items, module, feedsById, modulesById
                            , R.layout.feeditem_list_item_classic_nice
                            , R.layout.feeditem_list_item_classic_nice_3thumb
                            , DimenUtils.dpToPx(appContext, 4), false, true,
                            module != null ? module.getLayout() : "LIST", mainActivity.getAdapterHelper(), columns + 1);

            adapter.setHasStableIds(false);
        }

        // Configure recyclerview
        if (recyclerView.getLayoutManager() == null || restoreScrollPosition) {
            GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
            final int fullSpan = columns;

            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) {
                        return 1;
                    }
                    int viewType = adapter.getItemViewType(position);
                    switch (viewType) {
                        case FeedItemAdapter.TYPE_HEADER:
                            return fullSpan;
                        case FeedItemAdapter.TYPE_PLACEHOLDER:
                            return fullSpan;
                        case 0:
                            return fullSpan;
                        case 1:
                            return 1;
                        default:
                            return 1;
                    }
                }
            });
            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(layoutManager);
            setupScrollListener();
            // Clear decorations
            clearItemDecorations();

            setItemListeners();
            if (saveScrollPosition) {
                scrollToSavedItem(1);
            }
        }
    }

    public int itemSpacing;


    /**
     * Returns the spinner's vertical offset in pixels. It is larger when the list is nested in a
     * parent fragment and smaller in landscape: 94 or 48 dp in landscape, 102 or 56 dp in
     * portrait.
     */
    public int getToolbarOffset() {

        int result = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // set smaller height in landscape
            if (getParentFragment() != null) {
                result = DimenUtils.dpToPx(appContext, 94);
            } else {
                result = DimenUtils.dpToPx(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                result = DimenUtils.dpToPx(appContext, 102);
            } else {
                result = DimenUtils.dpToPx(appContext, 56);
            }
        }

        return result;
    }

    /**
     * Always removing index 0 until none remain avoids index shifts while removing.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Only one RefreshTask runs at a time. A call made while one is running is dropped rather than
     * queued, and the running task's result stands.
     */
    public void reload() {
        try {
            if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                loadTask = new RefreshTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Same single-task rule as reload, applied to UpdateItemsTask.
     */
    public void updateItems() {
        try {
            if (updateTask == null || updateTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                updateTask = new UpdateItemsTask();
                updateTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    public UpdateItemsTask updateTask;

    /**
     * Inserts null placeholder rows into newItems in place. With isRemove, every null is stripped
     * first, including the header, which callers re-add. For load-more pages, the spacing
     * continues from the rows the adapter already holds.
     */
    public final void insertPlaceholders(List<FeedItem> newItems, boolean isRemove, boolean isLoadMore) {
        if (isRemove) {
            Iterator<FeedItem> i = newItems.iterator();
            while (i.hasNext()) {
                FeedItem p = i.next(); // must be called before you can call i.remove()
                if (p == null) {
                    i.remove();
                }
            }
        }

        // Insert place holder
        int start;
        // Defaults to the first placeholder at index start and then every freq articles. On a
        // narrow screen with a list layout, start is 1 and freq is 10; a wide screen sets start
        // and grp to 2.
        int freq = 10;
        int grp = 1;

        android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (dpWidth >= 640 + itemSpacing * 2 + 20) {
                start = 2;
                grp = 2;
            } else {
                start = 1;
            }

            if (dpWidth >= 960 + itemSpacing * 2 + 20) {
                start = 2;
                grp = 2;
            }
        } else {
            start = 1;
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }


            // For a grid on a narrow screen, start is 3 and freq is 15. TILE changes this to grp
            // 2, freq 10 and start 2. The magazine branch multiplies grp by 2 or 3 for X2 and X3
            // and starts at grp.
            if (module.getLayout().equals("GRID")
                    || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {
                start = grp * 3;
                freq = start * 5;
                if (module.getLayout().equals("TILE")) {
                    grp = grp * 2;
                    freq = grp * 5;
                    start = grp;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        grp = grp * 2;
                        freq = grp * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        grp = grp * 3;
                        freq = grp * 5;
                    }

                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    grp = grp * 2;
                    freq = grp * 5;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    grp = grp * 3;
                    freq = grp * 5;
                }
                start = grp;
            }
        }

        // remainder counts the articles after the last placeholder. For example, 25 articles at
        // start 1 and freq 10 give placeholders at 2, 13 and 24 once the header is in, 28 rows in
        // all. (28 - 1 - 2) % 11 = 3, so the new page's first placeholder goes at 10 - 3 = 7.
        if (isLoadMore && !isRemove) {
            // Get current count
            int currentCount = adapter.getItems().size();
            int remainder = (currentCount - start - 2) % (freq + 1);

            if (newItems != null) {
                for (int i = freq - remainder; i <= newItems.size();
                     i += freq + 1) {
                    newItems.add(i, null);
                }
            }
        } else {

            // Each insert grows the list by one, so stepping by freq + 1 leaves freq articles
            // between placeholders. For example, 25 articles get nulls at 1, 12 and 23. The <=
            // bound allows a placeholder to be appended at the very end.
            if (newItems != null) {
                for (int i = start; i <= newItems.size();
                     i += freq + 1) {
                    newItems.add(i, null);
                }
            }
        }

    }

    /**
     * showUndo true is the user's delete: the row is removed at once and an undo snackbar is
     * offered. Undo runs this task again with showUndo false, which passes that flag to the
     * database and reloads 500 ms later.
     */
    public class DeleteItemTask extends AsyncLoadTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshAfterDelay();
        }

        @Override public Void doInBackground(Void... aVoid) {
            try {
                // The database write is skipped when this feed's metadata forbids deleting. The
                // row has still been removed from the list in onPostExecute.
                MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());

                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                    appContext.database.setFeedItemDeleted(item, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!isAdded()) {
                return;
            }
            // The user's delete removes the row from the adapter, offers undo for 6000 ms and
            // refreshes the bottom bar. The undo pass instead reloads the whole list 500 ms later
            // to bring the row back.
            if (showUndo) {
                // Remove item from current adapter
                adapter.removeItem(item);
                List<FeedItem> items = adapter.getItems();
                if (appContext.feedCache != null) {
                    if (items != null) {
                        items.remove(item);
                    }
                }

                final Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.main_coordinator_layout),
                                "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new DeleteItemTask(item, false).execute();
                    }
                });

                snackbar.show();

                mainActivity.refreshBottomBar();
            } else {
                // Schedule a delayed refresh
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                }, 500);
            }

            // Both paths end the spinner and refresh the unread counts, since a deleted unread
            // item changes them.
            stopRefreshingNow();
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Bulk delete over either a given selection or, with none given, the rows the current display
     * type would show. Undo re-runs it over the same selected list with showUndo false.
     */
    public class DeleteItemsTask extends AsyncLoadTask<Void, Void, Void> {
        public boolean unreadOnly;
        public List<FeedItem> items;
        public List<FeedItem> selected;
        public boolean hasSelection;
        public int deletedCount = 0;
        public final boolean showUndo;  // Show undo button or not

        /**
         * A null selection means "sweep the current list": an empty list is created to collect the
         * matches, and hasSelection stays false.
         */
        public DeleteItemsTask(List<FeedItem> selected, boolean showUndo, boolean unreadOnly) {
            this.showUndo = showUndo;
            if (selected == null) {
                this.selected = new ArrayList<>();
                this.unreadOnly = unreadOnly;
                this.hasSelection = false;
            } else {
                this.selected = selected;
                this.unreadOnly = unreadOnly;
                this.hasSelection = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshAfterDelay();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... aVoid) {
            try {
                if (!hasSelection) {
                    switch (displayType) {
                        case Module:
                            // The sweep reads up to 50 * 1000 = 50,000 rows from offset 0 for the
                            // current display type, independent of how many are loaded on screen.
                            items = appContext.database.getModuleFeedItems(moduleId, 50l * 1000l, 0l);
                            break;
                        case FeedGroup:
                            FeedQuery feedQuery =
                                    new Gson().fromJson(module.getJsonData(), FeedQuery.class);

                            if (feedQuery != null && feedQuery.Items != null && feedQuery.Items.size() > 0) {
                                items = appContext.database.getFeedQueryItems(feedQuery, 50l * 1000l, 0l);
                            }
                            break;
                        case All:
                            items = appContext.database.getAllFeedItems(50l * 1000l, 0l);
                            break;
                        case Search:
                            items = appContext.database.searchFeedItems(searchTerm, 50l * 1000l, 0l);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.queryFeedItems(module, 50l * 1000l, 0l);
                            break;
                        case Media:
                            items = appContext.database.getModuleFeedItems(moduleId, 50l * 1000l, 0l);
                            break;
                        case Download:
                            items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0",
                                    collectDownloadIds(), 50l * 1000l, 0l);
                            break;

                    }

                    for (FeedItem feedItem : items) {
                        // A row is selected only when it passes the read filter, is not starred,
                        // and its feed either has no metadata or allows deleting. For example,
                        // with unreadOnly true, an unread row is never deleted.
                        if (!unreadOnly || feedItem.getIsRead()) {
                            // no star
                            if (!feedItem.getIsStar()) {
                                // delete allow

                                MetadataModuleFeed metadataModuleFeed =
                                        appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

                                if (metadataModuleFeed != null) {
                                    if (metadataModuleFeed.IsAllowDelete) {
                                        selected.add(feedItem);
                                    }
                                } else {
                                    selected.add(feedItem);
                                }
                            }
                        }
                    }
                }

                // The count returned by the database becomes the snackbar's "N deleted" text.
                if (selected != null) {
                    deletedCount = appContext.database.setFeedItemsDeleted(selected, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (!isAdded()) {
                    return;
                }
                // Update current view
                if (showUndo) {
                    reload();
                    stopRefreshingNow();
                    mainActivity.updateUnreadCounts();

                    final Snackbar snackbar = Snackbar
                            .make(getActivity().findViewById(R.id.main_coordinator_layout),
                                    deletedCount + " " + getResources().getString(R.string.deleted), 6000);

                    appContext.themeManager.styleSnackbar(snackbar);

                    // Undo passes the same selected list with showUndo false, so exactly the rows
                    // deleted here are restored.
                    snackbar.setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new DeleteItemsTask(selected, false, unreadOnly).execute();
                        }
                    });

                    snackbar.show();
                    mainActivity.refreshBottomBar();
                } else {
                    reload();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Marks the current list read in one of three ways by module type, then reloads, stops the
     * spinner and updates unread counts.
     */
    public class MarkAllReadTask extends AsyncLoadTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();
        }

        @Override
        public Void doInBackground(Void... aVoid) {
            try {
                // The All list has no module: its items are marked read as listed.
                if (module == null || !module.getType().equals("Feed") && !module.getType().equals("Media")
                        && !module.getType().equals("FeedGroup")) {
                    // A FeedQuery module is matched to its metadata module by Guid, and the first
                    // SQL query whose ModuleId equals that module's Id is run; the search stops at
                    // the first match. With no match, nothing is marked.
                    if (module != null && module.getType().equals("FeedQuery")) {
                        // Mark read using the query of the matching module
                        for (MetadataModuleFeedSql feedSql : appContext.metadata.MetadataModuleFeedSqls) {
                            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                                if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                    appContext.database.markReadByQuery(feedSql.Query);
                                    return null;
                                }
                            }
                        }
                    } else {
                        List<FeedItem> items = adapter.getItems();
                        appContext.database.markFeedItemsRead(items);
                    }
                } else {
                    // Feed, Media and FeedGroup modules are marked read as a whole by moduleId,
                    // including rows not loaded on screen.
                    appContext.database.markModuleRead(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!isAdded()) {
                return;
            }
            reload();
            stopRefreshingNow();
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Deactivates the module and runs a database clean-up in the background, then pops the back
     * stack, so the user leaves the list of a module that is no longer active.
     */
    public class UnsubscribeTask extends AsyncLoadTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override public Void doInBackground(Void... aVoid) {
            appContext.database.setModuleActive(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }


        @Override
        public void onPostExecute(Void aVoid) {
            if (!isAdded()) {
                return;
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Flips the star on the item read in onPreExecute, in memory and in the database. Starring can
     * also mark the item unread, while unstarring leaves the read state alone.
     */
    public class StarToggleTask extends AsyncLoadTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public StarToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();
            try {
                // The item is read on the UI thread before the background step. A null row, such
                // as the header or a placeholder, makes doInBackground do nothing.
                item = getFeedItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override public Void doInBackground(Void... aVoid) {
            try {
                if (item == null) {
                    return null;
                }

                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.setFeedItemStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.setFeedItemStar(item.getFeedItemId(), true);

                    // Starring may also mark the item unread, depending on the setting
                    if (appContext.settings.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.database.setFeedItemRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!isAdded()) {
                return;
            }
            stopRefreshingNow();
            // Only this row is rebound; the list is not reloaded.
            adapter.refreshItem(item);
        }
    }

    /**
     * Cycles an enclosure between played and unplayed, keeping the read flag in step. For example,
     * with duration 300 and position 120 it becomes 300 and read; toggling again replays from 0
     * and unread.
     */
    public class PlayToggleTask extends AsyncLoadTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public PlayToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();
            try {
                item = getFeedItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override public Void doInBackground(Void... aVoid) {
            try {

                // A finished item, whose position equals a positive duration, is reset to position
                // 0 and marked unread.
                if (item.getEnclosureCurrentPosition() != null
                        && item.getEnclosureDuration() != null
                        && item.getEnclosureDuration() > 0
                        && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    // replay
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.setFeedItemRead(item, false);
                    }

                    item.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    // With a known non-zero duration, the item is marked played by moving the
                    // position to the end.
                    if (item.getEnclosureDuration() != null
                            && item.getEnclosureDuration() != 0) {
                        // Mark played
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setFeedItemRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null
                            && item.getEnclosureCurrentPosition() > 0) {
                        // mark unplayed
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.database.setFeedItemRead(item, false);
                        }
                    } else {
                        // With no duration and no progress, the position is set to 1 and the item
                        // is marked read.
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setFeedItemRead(item, true);
                        }
                    }

                    // One database write stores whichever position the branches above chose.
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!isAdded()) {
                return;
            }
            stopRefreshingNow();
            adapter.refreshItem(item);
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Flips the read flag of the row's item in memory and in the database, then rebinds the row
     * and updates unread counts.
     */
    public class ReadToggleTask extends AsyncLoadTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ReadToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();
            try {
                item = getFeedItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override public Void doInBackground(Void... aVoid) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.setFeedItemRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.setFeedItemRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!isAdded()) {
                return;
            }
            stopRefreshingNow();
            adapter.refreshItem(item);
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Full reload of the modules, feeds, metadata and the first pageSize articles. Only one runs
     * at a time through reload(), and it hands the rows to the adapter or to setupLayout.
     */
    public class RefreshTask extends AsyncLoadTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            showRefreshAfterDelay();
            // Paging restarts from the top, and the scroll listener is reset so its page tracking
            // matches.
            pageIndex = 0;
            endReached = false;

            if (endlessScrollListener != null) {
                endlessScrollListener.reset();
            }

            // A short list reloads 50 rows, while a longer one reloads as many rows as the adapter
            // holds. For example, 143 adapter rows give pageSize 143, so the reload keeps the
            // depth already scrolled to.
            if (adapter == null || adapter.getItemCount() <= 50) {
                pageSize = 50;
            } else {
                pageSize = adapter.getItemCount();
            }
        }

        @Override
        public Void doInBackground(Void... aVoid) {
            try {

                // LOAD MODULES
                List<com.appyet.data.Module> modules = appContext.database.getModules();

                // The module table is filled by id. A null module list empties it, while a
                // non-null list overwrites entries without removing ids that are missing from it.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, com.appyet.data.Module>();
                }
                if (modules != null) {
                    for (com.appyet.data.Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                // module is re-resolved on every reload, so changes saved elsewhere, such as its
                // layout or name, are picked up here.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }


                // LOAD FEEDS
                List<Feed> feeds = appContext.database.getFeeds();
                appContext.feedCache.feeds = feeds;

                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // The shared feed metadata table is rebuilt from scratch. Each feed is linked to
                // the first metadata entry with the same Guid, so menus and bulk delete can check
                // IsAllowDelete by feed id.
                if (appContext.feedCache.metadataFeedsById == null) {
                    appContext.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.metadataFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        // Apply metadata to field
                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                appContext.feedCache.feedsById = feedsById;

                long index = 0;

                // With pageIndex reset to 0, each query reads pageSize rows from offset 0. A
                // FeedGroup whose query has no items leaves items null and ends with an empty
                // list.
                switch (displayType) {
                    case Module:
                        items = appContext.database.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0l);
                        break;
                    case Media:
                        items = appContext.database.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0l);
                        break;
                    case FeedGroup:
                        FeedQuery feedQuery =
                                new Gson().fromJson(module.getJsonData(), FeedQuery.class);

                        if (feedQuery != null && feedQuery.Items != null && feedQuery.Items.size() > 0) {
                            items = appContext.database.getFeedQueryItems(feedQuery, pageSize * (pageIndex + 1), 0l);
                        }
                        break;
                    case All:
                        items = appContext.database.getAllFeedItems(pageSize * (pageIndex + 1), 0l);
                        break;
                    case Search:
                        items = appContext.database.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0l);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.queryFeedItems(module, pageSize * (pageIndex + 1), 0l);
                        break;
                    case Download:
                        items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0",
                                collectDownloadIds(), pageSize * (pageIndex + 1), 0l);
                        break;
                    case Preview:
                        // Fake feed module
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        // The link is tried as RSS, then Atom, then RDF. Each parser runs only
                        // while the previous result is null or Failed, and the winner's feed is
                        // tagged with its type.
                        ParseResult result = null;
                        try {
                            result = new RssParser(appContext).parse(feed);
                            if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new AtomParser(appContext).parse(feed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new RdfParser(appContext).parse(feed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            // A failed parse, a NoChange status, or a feed without items returns
                            // early, before the null header is added. onPostExecute then receives
                            // a null list.
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                return null;
                            } else if (result.getFeed() != null && result.getFeed().getFeedItems() != null) {
                                if (result.getStatus() == ParseResult.Status.NoChange) {
                                    return null;
                                }
                                items = result.getFeed().getFeedItems();
                                module = new com.appyet.data.Module();

                                Feed previewFeed = new Feed();
                                // Preview items get a feed with id -1, registered in the shared
                                // feed cache, and ids 0, 1, 2 and so on in parse order. They then
                                // go through the same preparation and processing as synced items.
                                previewFeed.setFeedId(-1L);
                                previewFeed.setLink(previewLink);
                                previewFeed.setTitle(previewTitle);

                                if (previewImages != null && previewImages.size() > 0) {
                                    previewFeed.setImageLink(previewImages.get(0));
                                }
                                appContext.feedCache.feedsById.put(previewFeed.getFeedId(), previewFeed);

                                for (FeedItem item : items) {
                                    item.setFeed(previewFeed);
                                    item.setFeedItemId(index++);

                                    appContext.syncService.prepareFeedItem(previewFeed, item);
                                }
                                appContext.syncService.processFeedItems(items, false);
                            } else {
                                return null;
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }

                        break;

                }


                // A missing result becomes an empty list, so the header row is still added and the
                // empty view can be shown.
                if (items == null) {
                    items = new ArrayList<>();
                }

                // The count is taken before placeholders and the header are added, so it is the
                // number of articles.
                itemCount = items.size();
                if (items != null) {
                    // Clear old flag
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // only insert placeholders when they are enabled
                if (!appContext.placeholdersDisabled) {
                    // insert placeholders
                    insertPlaceholders(items, false, false);
                }
                // insert header place holder
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                if (!isAdded()) {
                    return;
                }
                stopRefreshingNow();

                boolean isInTabStrip = getParentFragment() instanceof TabPagerFragment;

                // update activity title
                if (!isInTabStrip) {
                    updateTitle();
                }
                // An adapter that is still attached just takes the new rows. Otherwise setupLayout
                // builds a new adapter, and a manager if none exists, around them.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                // Only the header row means no articles, so the empty view replaces the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // Clearing the field lets the next reload() start a new task without waiting on the
            // status check.
            loadTask = null;
        }
    }

    /**
     * The running RefreshTask, if any. reload() starts a new one only when this is null or
     * finished.
     */
    public RefreshTask loadTask;

    /**
     * Appends the next 50 rows of the current query to the adapter. Display types without a case
     * here, such as Preview, leave items null, so the end of the list is reached at once.
     */
    public class LoadMoreTask extends AsyncLoadTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override public void onPreExecute() {
            super.onPreExecute();
        }

        @Override public Void doInBackground(Void... aVoid) {

            try {
                // The page number is increased before the query, so the first load-more reads from
                // offset pageSize + 0 * 50.
                pageIndex++;

                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case Module:
                            // For example, with pageSize 50, pages 1 and 2 read 50 rows from
                            // offsets 50 and 100.
                            items = appContext.database.getModuleFeedItems(moduleId, 50l, pageSize + (pageIndex - 1) * 50l);
                            break;
                        case Media:
                            items = appContext.database.getModuleFeedItems(moduleId, 50l, pageSize + (pageIndex - 1) * 50l);
                            break;
                        case FeedGroup:
                            FeedQuery feedQuery =
                                    new Gson().fromJson(module.getJsonData(), FeedQuery.class);

                            if (feedQuery != null && feedQuery.Items != null && feedQuery.Items.size() > 0) {
                                items = appContext.database.getFeedQueryItems(feedQuery, 50l,
                                        pageSize + (pageIndex - 1) * 50l);
                            }
                            break;
                        case All:
                            items = appContext.database.getAllFeedItems(50l, pageSize + (pageIndex - 1) * 50l);
                            break;
                        case Search:
                            items =
                                    appContext.database.searchFeedItems(searchTerm, 50l, pageSize + (pageIndex - 1) * 50l);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.queryFeedItems(module, 50l, pageSize + (pageIndex - 1) * 50l);
                            break;
                        case Download:
                            items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0",
                                    collectDownloadIds(), 50l, pageSize + (pageIndex - 1) * 50l);
                            break;
                    }
                }

                // insert placeholders
                if (!appContext.placeholdersDisabled) {
                    // Placeholders continue the spacing of the rows already shown; see
                    // insertPlaceholders' load-more branch.
                    insertPlaceholders(items, false, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }


            return null;
        }

        @Override public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (!isAdded()) {
                    return;
                }
                // An empty or missing page marks the end, so later scroll triggers run no query.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();

                    // The size checked includes any placeholders added above, so a full 50-row
                    // page never ends the list here; the next, empty page does.
                    if (items.size() < 50) {
                        // reached end: stop loading
                        endReached = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Finds the module that owns a row's feed and opens it through the host activity, for the
     * go-to-channel menu entry.
     */
    public class OpenModuleTask extends AsyncLoadTask<Void, Void, Void> {
        public com.appyet.data.Module targetModule;
        public final int position;

        public OpenModuleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshAfterDelay();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... aVoid) {
            try {
                // The item's feed is looked up in feedsById, and its module is then read from the
                // database. A header row or an unknown feed leaves targetModule null, and nothing
                // opens.
                FeedItem item = adapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        targetModule = appContext.database.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (!isAdded()) {
                    return;
                }
                if (targetModule != null) {
                    mainActivity.openModule(targetModule.getType(), targetModule.getModuleId(), targetModule.getGuid(), true, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Re-reads the displayed items from the database and copies changed state onto the existing
     * objects in place. The list order and paging stay as they are, unlike a full reload.
     */
    public class UpdateItemsTask extends AsyncLoadTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshAfterDelay();
        }

        @Override
        public Void doInBackground(Void... aVoid) {
            try {
                items = appContext.database.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }
                // Apply the stored state to the items currently shown
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    // Only rows with a non-negative id are matched. Header and placeholder nulls,
                    // and rows without an id, are skipped.
                    if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0L) {
                        FeedItem storedItem = itemsById.get(item.getFeedItemId());
                        if (storedItem != null && !storedItem.compare(item, appContext)) {
                            item.applyChange(storedItem);
                            changed = true;
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (!isAdded()) {
                    return;
                }
                stopRefreshingNow();
                if (!(getParentFragment() instanceof TabPagerFragment)) {
                    updateTitle();
                }
                // notifyDataSetChanged runs only when at least one row differed from its stored
                // copy.
                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Ensures a layout manager exists; when one is already attached, this only resets
                // the background.
                setupLayout(false, null, false, false);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            updateTask = null;
        }
    }

    /**
     * Polls once a second to keep visible rows in step with download progress and the playing
     * item, notifying only the rows whose state changed. It reposts itself on the fragment view at
     * the end, so the loop runs while the view exists, even after an error.
     */
    public final void refreshVisibleItems() {
        try {
            DownloadTracker exoDownloadTracker =
                    ExoDownLoadManger.getSingle().getExoDownloadTracker();

            GridLayoutManager layoutManager =
                    ((GridLayoutManager) recyclerView.getLayoutManager());
            if (layoutManager == null) {
                return;
            }

            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();

            // Only the positions between the first and last visible rows are checked, which keeps
            // each pass cheap on long lists.
            for (int i = firstVisible; i <= lastVisible; i++) {
                FeedItem item = adapter.getItem(i);

                if (item == null || item.getFeedItemId() == null
                        || item.getFeedItemId() < 0) {
                    // Not a saved feed item
                    continue;
                }

                // Download state and percentage are copied from the tracker, and the row is
                // notified only when either changed.
                if (item.getEnclosureLink() != null && exoDownloadTracker != null) {
                    Download itemDownload =
                            exoDownloadTracker.getDownload(item.getMediaUrl());
                    if (itemDownload != null) {
                        if (item.DownloadState != itemDownload.state
                                || item.PercentDownloaded != itemDownload
                                .getPercentDownloaded()) {
                            item.DownloadState = itemDownload.state;
                            item.PercentDownloaded =
                                    itemDownload.getPercentDownloaded();
                            adapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + String.valueOf(i));
                        }
                    } else if (item.DownloadState != -2 && item.DownloadState != -1) {
                        item.DownloadState = -1;
                        adapter.notifyItemChanged(i, item);
                        ErrorLogger.debug("mAdapter: " + String.valueOf(i));
                    }
                }


                // A row is notified when its isPlaying flag disagrees with whether it is the app's
                // playing item, in either direction.
                if (!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) || item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId)) {

                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + String.valueOf(i));
                }

                // For the playing row, a change in the app's play state also triggers a rebind.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) {
                    if (item.playState != appContext.playState) {
                        adapter.notifyItemChanged(i, item);
                        ErrorLogger.debug("mAdapter: " + String.valueOf(i));
                    }
                }

            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // Reposting on the view rather than on delayHandler means the loop depends on the view
        // existing.
        if (getView() != null) {
            getView().postDelayed(refreshRunnable, 1000);
        }
    }

    /**
     * Returning false lets the search view run its default close behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Implemented by the host activity, which onAttach enforces with a cast. openItem is its
     * caller, passing the rows and paging state so the article view can show them.
     */
    public static interface ArticleListCallback {
        public void openArticleList(List<FeedItem> items, com.appyet.data.Module module,
                                    DisplayType displayType, String searchTerm, int pageIndex,
                                    boolean endReached, int pos, Long moduleId);
    }

    /**
     * Bundle keys for the pause flags and the layout manager state, written in onSaveInstanceState
     * and read in onActivityCreated and onViewStateRestored.
     */
    private static final String STATE_PAUSE_ON_SCROLL =
            "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    private static final String LIST_STATE_KEY =
            "LIST_STATE_KEY";
}
