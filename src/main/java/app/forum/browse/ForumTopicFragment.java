/*
 * Shows a pageable list of forum topics for one forum module, and in Subscribed mode the
 * subscribed forums ahead of them, taking the source from the BrowseMode in the fragment
 * arguments. onActivityCreated reads the arguments, builds the list with an optional spacer header
 * and a loading footer, and starts LoadTopicsTask. Each successful load turns the results into
 * ForumItem rows, appends them to TopicAdapter, advances page and removes the footer once a page
 * comes back short. The scroll listener, pull-to-refresh, the refresh menu item and a new-topic
 * result all share the page, hasMore, loading and loadTask fields. Tapping a row opens a forum
 * screen or hands the topic to the host through OnForumSelectedListener, and a long press offers
 * subscribe toggling through SubscribeTask and sharing.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.roznama.records.R;

import app.forum.common.BrowseMode;
import app.feed.core.type.FeedType;
import app.forum.helper.ForumHelper;
import app.forum.model.ForumInfo;
import app.forum.model.ForumItem;
import app.forum.model.ForumModule;
import app.forum.model.TopicInfo;
import app.helper.AsyncLoadTask;
import app.ui.ColorBlender;
import app.helper.MenuIconTinter;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DimenUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the search view listeners, swipe refresh and the observable scroll callbacks itself,
 * so setupSearchView, onViewCreated and onActivityCreated register this same instance as the
 * listener.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
	/**
	 * Created by the first successful LoadTopicsTask and kept afterwards; refreshes clear its rows
	 * rather than replace it, and later pages are appended with addAll.
	 */
	private TopicAdapter adapter;
	private ObservableListView listView;
	private TextView emptyView;
	private View headerView;
	private ApplicationContext appContext;
	/**
	 * Read from ARG_MODULE_ID in onActivityCreated; every forumHelper call and every launched
	 * activity is keyed by it.
	 */
	private long moduleId;
	private FloatingActionButton fab;
	private View footerView;
	/**
	 * Index of the last page loaded, where -1 means none yet; each request asks for getPage() + 1,
	 * so after a reset the next request is page 0.
	 */
	private int page = -1;
	/**
	 * Number of topics requested per page; a page that returns fewer than this ends paging.
	 */
	private int pageSize = 20;
	/**
	 * Cleared by a short page and by the StartedBy and RepliedBy modes, which fetch everything in
	 * one call; restartPaging sets it again.
	 */
	private boolean hasMore = true;
	/**
	 * The most recent LoadTopicsTask. The refresh paths start a new one only when this is null or
	 * FINISHED, and the scroll listener only when it exists and is FINISHED.
	 */
	private LoadTopicsTask loadTask;
	/**
	 * True from a task's onPreExecute until its result has been applied; the scroll listener
	 * refuses to start another page while it is set.
	 */
	private boolean loading = false;
	private MultiSwipeRefreshLayout swipeLayout;
	/**
	 * Chooses which helper call LoadTopicsTask makes and whether the new-topic item and FAB are
	 * shown.
	 */
	private BrowseMode displayMode;
	/**
	 * Only set when the arguments carry ARG_FORUM_ID; used by Browse mode requests and passed to
	 * the new-topic screen.
	 */
	private String forumId;
	/**
	 * The host activity, cast in onAttach; receives the ids of a tapped topic.
	 */
	private OnForumSelectedListener listener;
	/**
	 * False until onCreateOptionsMenu sets it from the display mode, so onActivityCreated first
	 * hides the FAB and the options menu later shows it in Browse mode.
	 */
	private boolean showFab = false;
	/**
	 * 1 when a spacer header was added, else 0. List positions count the header, so it is
	 * subtracted to get adapter indices: with one header, list position 3 is adapter item 2.
	 */
	private int headerCount;
	private String userName;
	private String userId;
	private ForumModule moduleInfo;
	private String searchQuery;
	private SearchView searchView;
	/**
	 * Delays the swipe spinner reset in onRefresh; it is bound to the looper of the thread that
	 * constructs the fragment.
	 */
	private final Handler handler = new Handler();
	/**
	 * Found in onCreateOptionsMenu; collapsed after a query is submitted and expanded by the
	 * app-bar search text wired in onResume.
	 */
	public MenuItem searchMenuItem = null;
	/**
	 * Non-null only when the host is MainActivity; onUpOrCancelMotionEvent uses it to hide and
	 * show the app bar.
	 */
	private MainActivity mainActivity;
	
	/**
	 * One holder type serves both row kinds: forum rows fill only iconView and forumNameView,
	 * topic rows the remaining views. It is stored as the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		TextView titleView;
		ImageView replyIcon;
		TextView authorView;
		TextView replyCountView;
		TextView viewCountView;
		TextView timeView;
		TextView likeCountView;
		TextView shortContentView;
		SimpleDraweeView userIcon;
		ImageView stickyIcon;
		ImageView announcementIcon;
		ImageView closeIcon;
		RelativeLayout forumTitleLayout;
		TextView forumTitleView;
		ImageView iconView;
		TextView forumNameView;
		ImageView likeIcon;
		ImageView viewIcon;
		ImageView breakerView;
		ImageView breakerView2;
		ImageView breakerView3;
		ImageView subscribeIcon;
	}
	
	/**
	 * Holds ForumItem rows of two kinds and binds each by its type; topic rows use layoutResId,
	 * the dark or light card that LoadTopicsTask picks from the theme when it builds the adapter.
	 */
	private class TopicAdapter extends ArrayAdapter<ForumItem> {
		private LayoutInflater inflater;
		private ApplicationContext appContext;
		private int layoutResId;
		
		/**
		 * The context's application context must be the ApplicationContext, since the cast and the
		 * inflater both come from it; getView inflates its own layouts rather than the resource
		 * passed to super.
		 */
		public TopicAdapter(Context context, int forumItemResId, List<ForumItem> topics, int topicItemResId) {
            super(context, forumItemResId, topics);
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.layoutResId = topicItemResId;
            this.inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		
		@Override
		public int getItemViewType(int position) {
			// The enum ordinal doubles as the view type, so ListView only passes a recycled row
			// back for an item of the same kind.
			ForumItem item = getAdapter().getItem(position);
			return item.type.ordinal();
	    }
		
		@Override
		public int getViewTypeCount() {
			// ListView expects every value from getItemViewType to lie between 0 and this count
			// minus one, so ItemType ordinals in use must stay below 2.
			return 2;
	    }
		
		/**
		 * Binds a forum row or a topic row. Every visibility, color and paint flag is set on both
		 * branches of its condition, because a recycled row still carries whatever the previous
		 * item set.
		 */
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	int type = getItemViewType(position);
        	if(type == ForumItem.ItemType.Forum.ordinal()) {
        		try {
                	ViewHolder holder;

                    // Fresh rows are inflated for the current theme; recycled rows reuse their
                    // tagged holder, which matches because the view type keeps forum rows and
                    // topic rows apart.
                    if (convertView == null) {
                    	if(appContext.themeManager.isDarkTheme())
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                    	else
                    		convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                    	
                        holder = new ViewHolder();
                        holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                        holder.forumNameView = (TextView)convertView.findViewById(R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    
                    ForumItem child = getAdapter().getItem(position);
                    holder.forumNameView.setText(child.forumName);
                    
                    if(appContext.themeManager.isDarkTheme()) {
                    	// An unread forum in a dimmed module, with the user signed in, is drawn in
                    	// the footer color; every other forum row uses the title color, and the
                    	// icon is tinted to match.
                    	if(getModuleInfo().isDimmed() && getModuleInfo().isLoggedIn() && !child.read) {
                    		holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    		holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                    	}
                    	else {
                    		holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    		holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                    	}
                    }
                    else {
                    	if(getModuleInfo().isDimmed() && getModuleInfo().isLoggedIn() && !child.read) {
                    		holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    		holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                    	}
                    	else {
                    		holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    		holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                    	}
                    }
                    
                    return convertView;
                } catch (Exception e) {
                	ErrorLogger.log(e);
        		}
        	}
        	else {
        		try {
                	ViewHolder holder;

                    if (convertView == null) {
                        // layoutResId is the dark or light topic card chosen when the adapter was
                        // built, so only the forum branch checks the theme when inflating.
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();
                        holder.titleView = (TextView)convertView.findViewById(R.id.topictitle);
                        holder.replyCountView = (TextView)convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView)convertView.findViewById(R.id.reply_icon);
                        holder.breakerView = (ImageView)convertView.findViewById(R.id.breaker);
                        holder.likeCountView = (TextView)convertView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView)convertView.findViewById(R.id.like_icon);
                        holder.breakerView3 = (ImageView)convertView.findViewById(R.id.breaker3);
                        holder.viewCountView = (TextView)convertView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView)convertView.findViewById(R.id.view_icon);
                        holder.breakerView2 = (ImageView)convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
                        holder.authorView = (TextView) convertView.findViewById(R.id.topicauthor);
                        holder.shortContentView = (TextView) convertView.findViewById(R.id.shortcontent);
                        holder.timeView = (TextView) convertView.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout)convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = (TextView)convertView.findViewById(R.id.forumtitle);
                        
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    
                    ForumItem topic = getAdapter().getItem(position);
                    
                    if(appContext.themeManager.isDarkTheme()) {
                    	// Same rule as forum rows: an unread topic in a dimmed module with a
                    	// signed-in user gets the footer color for its title.
                    	if(getModuleInfo().isDimmed() && getModuleInfo().isLoggedIn() && !topic.read) {
                    		holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    	}
                    	else {
                    		holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    	}
                    }
                    else {
                    	if(getModuleInfo().isDimmed() && getModuleInfo().isLoggedIn() && !topic.read) {
                    		holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    	}
                    	else {
                    		holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    	}
                    }
                    
		    		// Hidden topics are struck through; otherwise the flag is cleared explicitly,
		    		// since a recycled row may still have it set from an earlier hidden topic.
		    		if(topic.hidden) {
		    			holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		    		}
		    		else {
		    			holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		    		}
                    
                    holder.titleView.setText(topic.title);
                    
                    // All secondary texts share the footer color of the current theme.
                    if(appContext.themeManager.isDarkTheme()) {
	                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
	                    holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
	                    holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
	                    holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
	                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
	                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    }
                    else {
                    	holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
	                    holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
	                    holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
	                    holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
	                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
	                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }
                    
	                // The author falls back from name to nickname to login, and finally to an
	                // empty string, so a recycled row never keeps the previous author.
	                if(topic.authorName != null) {
	                	holder.authorView.setText(topic.authorName);
	                }
	                else {
		                if(topic.authorNickname != null) {
		                	holder.authorView.setText(topic.authorNickname);
		                }
		                else {
			                if(topic.authorLogin != null) {
			                	holder.authorView.setText(topic.authorLogin);
			                }
			                else {
			                	holder.authorView.setText("");
			                }
		                }
	                }

                    // Each counter and its icon appear only when the count is positive; zero or a
                    // negative value hides both.
                    if(topic.viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(topic.viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if(topic.replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(topic.replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // breakerView3 goes with the like counter and is not part of the separator
                    // count below.
                    if(topic.likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(topic.likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breakerView3.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breakerView3.setVisibility(View.GONE);
                    }

	                // The last post date takes precedence over the creation date; with neither,
	                // the time view stays visible but empty.
	                Date date = null;
	                if(topic.lastPostDate != null)
	                	date = topic.lastPostDate;
	                else if(topic.createdDate != null)
	                	date = topic.createdDate;

	                if(date != null) {
	    	            holder.timeView.setVisibility(View.VISIBLE);
	    	            // A date on the current day shows only the time, any other day only the
	    	            // date, both formatted in the device's default time zone.
	    	            if(DateUtils.isSameDay(date, new Date())) {
	    	            	holder.timeView.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
	    	            }
	    	            else {
	    	            	holder.timeView.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
	    	            }
	                }
	                else {
	    	            holder.timeView.setVisibility(View.VISIBLE);
	    	            holder.timeView.setText("");
	                }
	                
	                // A null or empty excerpt hides its view entirely, so the row shrinks.
	                if(topic.shortContent != null && topic.shortContent.length() > 0) {
		                holder.shortContentView.setText(topic.shortContent);
		                holder.shortContentView.setVisibility(View.VISIBLE);
	                }
	                else {
	                	holder.shortContentView.setVisibility(View.GONE);
	                }

	                // The avatar URL is parsed and loaded by the drawee view; without a URL a
	                // default avatar matching the theme is set instead.
	                if (topic.avatarUrl != null && topic.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(topic.avatarUrl);
                        holder.userIcon.setImageURI(uri);
	                }
	                else {
		                if(appContext.themeManager.isDarkTheme())
		                	holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
		                else
		                	holder.userIcon.setImageResource(R.drawable.default_avatar_light);
	                }
	                
	                // The closed, sticky and announcement markers each follow their own flag;
	                // sticky and announcement are set by LoadTopicsTask's page-0 merge.
	                if(topic.closed) {
	                	holder.closeIcon.setVisibility(View.VISIBLE);
	                }
	                else {
	                	holder.closeIcon.setVisibility(View.GONE);
	                }
	                
	                if(topic.sticky) {
	                	holder.stickyIcon.setVisibility(View.VISIBLE);
	                }
	                else {
	                	holder.stickyIcon.setVisibility(View.GONE);
	                }
	                
	                if(topic.announcement) {
	                	holder.announcementIcon.setVisibility(View.VISIBLE);
	                }
	                else {
	                	holder.announcementIcon.setVisibility(View.GONE);
	                }

	                // Both separators are reset first and then chosen from the visible counters,
	                // so a recycled row keeps none from before.
	                holder.breakerView.setVisibility(View.GONE);
	                holder.breakerView2.setVisibility(View.GONE);

	                // Counts visible reply, view and time texts. timeView is made visible in both
	                // date branches, so it always adds one.
	                int visibleCount = 0;

	                if(holder.replyCountView.getVisibility() == View.VISIBLE){
                        ++ visibleCount;
                    }
                    if(holder.viewCountView.getVisibility() == View.VISIBLE) {
                        ++ visibleCount;
                    }
                    if(holder.timeView.getVisibility() == View.VISIBLE) {
                        ++ visibleCount;
                    }

                    // Example: replyCount 5 and viewCount 12 give 3, showing both separators;
                    // replyCount 5 and viewCount 0 give 2, and as the time is visible only
                    // breakerView2 shows; with both counts zero the count is 1 and both stay
                    // hidden.
                    if(visibleCount == 3) {
                        holder.breakerView.setVisibility(View.VISIBLE);
                        holder.breakerView2.setVisibility(View.VISIBLE);
                    }
                    else if(visibleCount == 2) {
                        if(holder.replyCountView.getVisibility() == View.VISIBLE && holder.viewCountView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
                            holder.breakerView.setVisibility(View.VISIBLE);
                            holder.breakerView2.setVisibility(View.GONE);
                        }
                        else {
                            holder.breakerView.setVisibility(View.GONE);
                            holder.breakerView2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The subscribed flag may have been flipped by SubscribeTask before the server
                    // answered; a rebind shows the flag's current value.
                    if(topic.subscribed) {
	                	holder.subscribeIcon.setVisibility(View.VISIBLE);
	                }
	                else {
	                	holder.subscribeIcon.setVisibility(View.GONE);
	                }
	                
	                return convertView;
                } catch (Exception e) {
                	ErrorLogger.log(e);
        		}
        	}
        	
        	// Reached only after an exception in either branch.
        	return convertView;
        }
    }
	
	/**
	 * Implemented by the host activity; called with the module, forum and topic ids of a tapped
	 * topic row.
	 */
	public interface OnForumSelectedListener {
        public void onForumSelected(Long moduleId, String forumId, String topicId);
    }

	/**
	 * Reads the theme's actionBarSize in pixels, returning -1 when the attribute has no value; the
	 * TypedArray is recycled as the framework requires.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] attrs = {R.attr.actionBarSize};
		TypedArray array = getActivity().obtainStyledAttributes(tv.data, attrs);
		int actionBarHeight = array.getDimensionPixelSize(0, -1);
		array.recycle();
		return actionBarHeight;
	}
	
	/**
	 * Maps a list position, header included, to the on-screen child view. With first visible
	 * position 10, position 12 is child 2; positions off screen, or any exception, give null.
	 */
	private View getChildViewAt(int position) {
        try {
            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final int lastListItemPosition = listView.getLastVisiblePosition();

            if (position < firstListItemPosition || position > lastListItemPosition ) {
                return null;
            } else {
                final int childIndex = position - listView.getFirstVisiblePosition();
                return listView.getChildAt(childIndex);
            }
        } catch (Exception e) {
        	ErrorLogger.log(e);
        	return null;
        }
	}

    /**
     * The swipe spinner is dismissed after one second whatever the load does; because the adapter
     * is cleared first, LoadTopicsTask shows the progress view instead.
     */
    @Override
    public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				swipeLayout.setRefreshing(false);
			}
		}, 1000);

    	// A pull while a load is running only runs the spinner timer; no second task starts.
    	if(loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
	    	// In Subscribed mode the helper's subscribed-forum list is cleared so that page 0
	    	// reloads it.
	    	if(displayMode == BrowseMode.Subscribed)
	            appContext.forumHelper.clearSubscribedForums(moduleId);
	    	
	    	// Rows are cleared and both list and empty text hidden until the first page arrives;
	    	// with no adapter yet, the first successful load creates one.
	    	if(adapter != null)
	        {
	    		adapter.clear();
		        adapter.notifyDataSetChanged();
		        listView.setVisibility(View.GONE);
	        	emptyView.setVisibility(View.GONE);
	        }
	    	
	    	// Must run before the new task executes, because doInBackground requests getPage() + 1
	    	// and the reset makes that page 0.
	    	restartPaging();

	     	//load topic list
	        loadTask = new LoadTopicsTask();
	        loadTask.execute();
    	}
    }
	
	/**
	 * Toggles one topic's subscription on the server for the adapter index given.
	 * toggleSubscribeAt has already flipped the row's icon; on failure this task flips the item
	 * flag back and rebinds the list.
	 */
	public class SubscribeTask extends AsyncLoadTask<Void, Void, ForumHelper.ActionResult> {

		private ForumItem topic;
		private int position;
		
		public SubscribeTask(int pos) {
			this.position = pos;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Shows the progress view, which onPostExecute fades out once it has checked the
			// fragment is still attached.
			showLoading();
			
			try
			{
				// A missing or non-topic item asks the task to cancel; if getItem throws, topic
				// stays null and the exception is only logged.
				topic = getAdapter().getItem(this.position);
				if(topic == null || topic.type != ForumItem.ItemType.Topic) {
					this.cancel(false);
				}
			}
			catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		@Override
		public ForumHelper.ActionResult doInBackground(Void... args) {
			try
			{
				// The cached item flag is flipped before the server call; onPostExecute flips it
				// back if the call fails.
				if(topic.subscribed) {
					topic.subscribed = false;
					return appContext.forumHelper.unsubscribeTopic(moduleId, topic.topicId);
				}
				else {
					topic.subscribed = true;
					return appContext.forumHelper.subscribeTopic(moduleId, topic.topicId);
				}
			}
			catch(Exception e) {
				ErrorLogger.log(e);
				return null;
			}
		}
		
		@Override
		public void onPostExecute(ForumHelper.ActionResult result) {
			// Once the fragment is detached nothing is updated, including the flag restore.
			if(!isAdded())
				return;
			fadeOutLoading();
			
			// On success the flag already flipped in the background and the icon flipped by
			// toggleSubscribeAt stand as they are.
			if(result != null && result.success == true) {
				
			}
			else {
				// The row shows the flag again as it was before the request.
				if(topic != null) {
					topic.subscribed = !topic.subscribed;
					// notifyDataSetChanged rebinds the rows, which also puts the icon toggled in
					// toggleSubscribeAt back in line with the restored flag.
					getAdapter().notifyDataSetChanged();
				}
				// The server's message is shown when it has one, otherwise the generic error text.
				if(result != null && !TextUtils.isEmpty(result.errorMessage))
					Toast.makeText(getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Needs appContext from onCreate and the layout from onCreateView. The whole setup runs in one
	 * try block, so an exception at any step leaves the following steps undone.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try
		{
			Bundle bundle = getArguments();
			moduleId = bundle.getLong("ARG_MODULE_ID");
			userName = bundle.getString("ARG_USER_NAME");
			userId = bundle.getString("ARG_USER_ID");
			searchQuery = bundle.getString("ARG_SEARCH_QUERY");
			
			// The module is selected before its info is fetched from the helper.
			appContext.moduleSelector.selectModule(moduleId);
			moduleInfo = appContext.forumHelper.getForumModule(moduleId);
			// getSerializable gives null when the key is absent; LoadTopicsTask then matches no
			// mode, leaves topics null and onPostExecute shows the empty text.
			displayMode = (BrowseMode)bundle.getSerializable("ARG_DISPLAY_MODE");
			if(bundle.containsKey("ARG_FORUM_ID"))
				forumId = bundle.getString("ARG_FORUM_ID");
			
			View view = getView();
			emptyView = (TextView)view.findViewById(R.id.empty);
			listView = (ObservableListView)view.findViewById(R.id.list);
			
			headerCount = 0;
			// Both hosts get a clickable spacer header sized from the action bar height plus
			// DimenUtils.dpToPx of 54 in MainActivity or 4 in ForumSearchActivity; headerCount
			// records that one row is present.
			if(getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerCount = 1;
				int margin = 0;
				if(getActivity() instanceof MainActivity)
					margin = 50;
				
				headerView = new View(getActivity());
				headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.dpToPx(appContext, 4 + margin)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}
			
			// Scroll callbacks go to onUpOrCancelMotionEvent, which hides or shows the FAB and app
			// bar.
			listView.setScrollViewCallbacks(this);
			
			fab = (FloatingActionButton)view.findViewById(R.id.float_action_button);
            // The theme config color string is parsed for the FAB, and the pressed color is
            // blended from it by 0.2; an unparsable string is logged and the button keeps the
            // colors it had.
            try {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                fab.setColorPressed(ColorBlender.blend(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            if(showFab) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			}
			else {
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}
			fab.setOnClickListener(new View.OnClickListener() {
				 
	            @Override
	            public void onClick(View v) {
	            	// Signed-out users are sent to sign-in; signed-in users open the new-topic
	            	// screen with request code 4, which onActivityResult watches.
	            	if(!getModuleInfo().isLoggedIn()) {
	    	        	Intent intent = new Intent(appContext, ForumSignInActivity.class);
	    	        	intent.putExtra("ARG_MODULE_ID", moduleId);
	    				appContext.startActivity(intent);
	    	        }
	    	        else {
	    			  	Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
	    			  	intent.putExtra("ARG_MODULE_ID", moduleId);
	    			  	intent.putExtra("ARG_FORUM_ID", getForumId());
	    			  	startActivityForResult(intent, 4);
	    	        }
	            }
	        });
			
			// Both stay hidden until a load, or a restored adapter below, decides which one to
			// show.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// Long presses on rows open the menu built in onCreateContextMenu.
			registerForContextMenu(listView);

			if(appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			}
			else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent,final View view, int pos, long id) {
		        	ForumItem item = (ForumItem)parent.getItemAtPosition(pos);
		        	// The header and the loading footer carry no item.
		        	if(item == null)
		        		return;
		        	// pos counts the header, so the header count is taken off before the adapter
		        	// is indexed: with one header, list position 1 is adapter item 0.
		        	if(item.type == ForumItem.ItemType.Forum) {
		        		onForumClicked(pos - getHeaderCount());
		        	}
		        	else {
		        		onTopicClicked(pos - getHeaderCount());
		        	}
		        }
		    });
			
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		        @Override
		        public void onScrollStateChanged(AbsListView view, int scrollState) {

		        }

		        @Override
		        public void onScroll(AbsListView view, int firstVisibleItem,
		                             int visibleItemCount, int totalItemCount) {
		        	// Asks for the next page when the last row, footer included, is on screen.
		        	// With one header, 20 topics and the footer, totalItemCount is 22, so a first
		        	// visible 15 with 7 visible triggers it; hasMore and loading block repeats.
		        	if(getHasMore() && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !getLoading()) 
		        	{
		        		// Only a finished task is replaced, so this listener never starts the
		        		// first load and never overlaps a running one.
		        		if(getLoadTask() != null && getLoadTask().getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
			                setLoadTask(new LoadTopicsTask());
			                getLoadTask().execute();
		        		}
		        	}
		        }
		    });

			// The loading footer is added only while more pages may exist; onPostExecute removes
			// it after a short page and restartPaging adds it back.
			if (hasMore) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}
			
			// A task already present means this fragment instance loaded before, as when its view
			// is rebuilt. A finished task has its adapter reattached and the list or empty text
			// shown by row count; a running task fills the new list itself in onPostExecute.
			if(loadTask != null) {
				if(loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
					if(adapter != null) {
						if(adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
				        	emptyView.setVisibility(View.GONE);
						}
						else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
				        	emptyView.setVisibility(View.VISIBLE);
						}
					}
					else {
						// With no adapter, null is set and only the empty text is shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
			        	emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				// First load for this fragment instance.
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
		catch(Exception e)
		{
		    ErrorLogger.log(e);
		}
	}
	
	/** A reload starts paging over from page 0: more pages may exist again, and the loading footer shows. */
	private void restartPaging() {
		page = -1;
		hasMore = true;
		// footerView is only created in onActivityCreated when hasMore was true then; the count
		// check keeps the footer from being added twice.
		if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView);
	}

	/**
	 * Request code 4 belongs to the new-topic screen; RESULT_FIRST_USER from it clears the rows
	 * and reloads from page 0, the same way the refresh paths do.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
	        case 4:
	        	if (resultCode == Activity.RESULT_FIRST_USER) {
	        		if(adapter != null)
	                {
	                    adapter.clear();
	                    adapter.notifyDataSetChanged();
	                    listView.setVisibility(View.GONE);
	                	emptyView.setVisibility(View.GONE);
	                }
	                restartPaging();

	                //load topic list
	                loadTask = new LoadTopicsTask();
	                loadTask.execute();
	        	}
	            break;
		}
	}
	
	/**
	 * Replaces the content of forum_browse_root_frame in the parent fragment's child manager and
	 * adds it to the back stack. A forum that is expandable or has a child in module.forums gets a
	 * ForumBrowseFragment, other forums a ForumTopicFragment in Browse mode; an unknown forum id
	 * returns with nothing changed.
	 */
	public void showForumScreen(Long moduleId, String forumId, String currentForumId) {
		try {
			ForumModule module = appContext.forumHelper.getForumModule(moduleId);
			ForumInfo forumInfo = appContext.forumHelper.getForumInfo(moduleId, forumId);
			if(forumInfo == null)
				return;

			boolean hasChild = false;

			//check if it has child forum
			if(!forumInfo.expandable) {
				for (ForumInfo forum : module.forums) {
					if(forum.parentId.equals(forumId)) {
						hasChild = true;
						break;
					}
	            }
			}

			if((forumInfo.expandable || hasChild) && currentForumId != forumId) {
	            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
	            Fragment topicsFragment = new ForumBrowseFragment();
	            // The two screens take differently named argument keys: ForumId and ModuleId here,
	            // the ARG_ keys for ForumTopicFragment below.
	            Bundle args = new Bundle();
	            args.putString("ForumId", forumId);
	            args.putLong("ModuleId", moduleId);
	            topicsFragment.setArguments(args);
	            
	        	ft.replace(R.id.forum_browse_root_frame, topicsFragment, "ForumBrowseFragment");
	            ft.addToBackStack("ForumBrowseFragment");
	            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	            ft.commit(); 
	        }
	        else {
	            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
	            Fragment topicsFragment = new ForumTopicFragment();
	            Bundle args = new Bundle();
	            args.putString("ARG_FORUM_ID", forumId);
	            args.putLong("ARG_MODULE_ID", moduleId);
	    	    args.putSerializable("ARG_DISPLAY_MODE", BrowseMode.Browse);
	            topicsFragment.setArguments(args);
	            
	        	ft.replace(R.id.forum_browse_root_frame, topicsFragment, "ForumTopicFragment");
	            ft.addToBackStack("ForumTopicFragment");
	            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	            ft.commit(); 
	        }
	    } catch (Exception e) {
	    	ErrorLogger.log(e);
		}
	}
	
	/**
	 * position is already an adapter index; "-1" is passed as the current forum id.
	 */
	private void onForumClicked(int position) {
		try
		{
			ForumItem item = getAdapter().getItem(position);
			showForumScreen(moduleId, item.forumId, "-1");
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
    }
	
	/**
	 * Takes an adapter index and ignores anything but topic rows.
	 */
	private void onTopicClicked(int position) {
		try
		{
			ForumItem item = getAdapter().getItem(position);
			if(item == null || item.type != ForumItem.ItemType.Topic)
				return;
			
			// The whole row is stored in the shared forumState before the host listener receives
			// its ids.
			appContext.forumState.selectedItem = item;
	        listener.onForumSelected(moduleId, item.forumId, item.topicId);
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
    }
	
	/**
	 * Configures the SearchView found in onCreateOptionsMenu; its searchable configuration comes
	 * from the host activity's component, and query and close events come back to this fragment.
	 */
	private void setupSearchView() {
		try
		{
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
	        
			if (null != searchManager) {
				SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}
	        
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Takes an adapter index and shares only topic rows, sending the title, a blank line and the
	 * text from ForumHelper.buildShareText through the system chooser. Errors as well as
	 * exceptions are logged and not rethrown.
	 */
	private void shareTopicAt(int position) {
		try
		{
			ForumItem item = getAdapter().getItem(position);
			if(item == null)
				return;
			
			if(item.type != ForumItem.ItemType.Topic)
				return;
			
			String url = ForumHelper.buildShareText(moduleInfo, item.topicId, item.title, item.forumId, item.announcement);

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
			shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
			shareIntent.setType("text/plain");
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		catch (Error ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Every submitted query opens ForumSearchActivity for this module; an expanded search item is
	 * collapsed, and true is returned either way to mark the submit as handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		
		if(searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
			return true;
		}
		
	    return true;
	}
	
	/**
	 * Returning false leaves typing to the SearchView's default behavior.
	 */
	@Override
    public boolean onQueryTextChange(String query) {
        return false;
    }
	
	/**
	 * Returning false lets the SearchView clear and iconify itself as usual.
	 */
	@Override
	public boolean onClose() {
        return false;
	}

	/**
	 * The host must implement OnForumSelectedListener; otherwise attaching fails with a
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try
		{
	        // Verify that the host activity implements the callback interface
	        listener = (OnForumSelectedListener) activity;
		}
		catch (ClassCastException e)
		{
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
	    }
	}

	/**
	 * Context item clicks are offered to each fragment in turn until one returns true, so a
	 * fragment the user cannot see returns false and leaves the click to another.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(this.getUserVisibleHint())
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try
			{
				if (item.getItemId() == R.id.menu_toggle_subscribe) {
		        	// The position from the context menu info is a list position that includes any
		        	// header row: toggleSubscribeAt keeps it for the row's view and takes the header
		        	// count off for the adapter index, as shareTopicAt is given here.
		        	toggleSubscribeAt(info.position);
					return true;
				}
				else if (item.getItemId() == R.id.menu_share) {
		        	shareTopicAt(info.position - getHeaderCount());
					return true;
				}
				else if (item.getItemId() == R.id.menu_jump_to_original_post) {
					return true;
				}
				else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
					return true;
				}
				else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
					return true;
				}
				else {
					return super.onContextItemSelected(item);
				}
			}
			catch(Exception ex) {
				ErrorLogger.log(ex);
				return super.onContextItemSelected(item);
			}
		
		}
		else
		{
			return false;
		}
	}

	/**
	 * setHasOptionsMenu makes onCreateOptionsMenu run for this fragment; the appContext set here
	 * is used by every later callback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		if(getActivity() instanceof MainActivity)
			mainActivity = (MainActivity)getActivity();
		
		appContext = (ApplicationContext)getActivity().getApplicationContext();
	}

	/**
	 * Uses the pressed row's title as the menu header and hides subscribe toggling for signed-out
	 * users; an exception is logged and leaves the menu as built so far.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The position here is a list position that counts the header row, so the header count
			// is taken off for the adapter index.
			ForumItem item = getAdapter().getItem(info.position - getHeaderCount());
			if(item.title != null){
				menu.setHeaderTitle(item.title);
			}
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);
			
			MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
			if(!moduleInfo.isLoggedIn())
				subscribeItem.setVisible(false);
		}
		catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Relies on moduleInfo and fab from onActivityCreated; the display mode decides whether the
	 * new-topic item and the FAB appear.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_topic_option_menu, menu);
		
		try
		{
			searchMenuItem = menu.findItem(R.id.menu_search);
			// The search item's final visibility is decided by the check below, which sets it on
			// every branch.
			if(appContext.uiSettings.getSearchMode() == 1) {
				searchMenuItem.setVisible(true);
			}
			
			// Search is offered to signed-in users or modules that allow it, and only with
			// MainActivity as host, where the action view is wired through setupSearchView.
			if (moduleInfo.isLoggedIn() || moduleInfo.canSearch()) {
				searchMenuItem.setVisible(true);
				if(getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				}
				else {
					searchMenuItem.setVisible(false);
				}
			}
			else {
				searchMenuItem.setVisible(false);
			}

			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newTopicItem = menu.findItem(R.id.menu_new_thread);
			newTopicItem.setVisible(displayMode == BrowseMode.Browse);
			// showFab is also read by onUpOrCancelMotionEvent while scrolling.
			showFab = (displayMode == BrowseMode.Browse);
			
			if(showFab)
				fab.show(false);
			else
				fab.hide(false);
			
			// A return of Color.WHITE selects white icons; any other value, or an exception, leaves
			// grey ones.
			if (ColorUtils.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.white);
			
				newTopicItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newTopicItem, R.color.white);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
		    }
			else {
		    	refreshItem.setIcon(R.drawable.refresh);
	    		MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
	    	
		    	newTopicItem.setIcon(R.drawable.pencil_outline);
		    	MenuIconTinter.tint(appContext, newTopicItem, R.color.grey600);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
		    }
			// Subscription is toggled per topic from the context menu, so this options-menu entry
			// is always hidden.
			MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
        	subscribeItem.setVisible(false);
		}
		catch(Exception ex) {
			ErrorLogger.log(ex);
		}
    }

	/**
	 * Inflated without a parent; views are looked up later in onViewCreated and onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Both handled items fall through to the super call, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        	case R.id.menu_refresh:
        		// The same reset as onRefresh without the spinner timer, likewise skipped while a
        		// load is running.
        		if(loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
		        	if(displayMode == BrowseMode.Subscribed)
			            appContext.forumHelper.clearSubscribedForums(moduleId);
		        	
		        	if(adapter != null)
		            {
		            	adapter.clear();
		            	adapter.notifyDataSetChanged();
		            	listView.setVisibility(View.GONE);
		            	emptyView.setVisibility(View.GONE);
		            }
		        	
		        	restartPaging();

		        	//load topic list
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
        		}
        	break;
        	
        	case R.id.menu_new_thread:

        		// Same choice as the FAB click: sign-in when signed out, otherwise the new-topic
        		// screen with request code 4.
        		if(!moduleInfo.isLoggedIn()) {
		        	Intent intent = new Intent(appContext, ForumSignInActivity.class);
		        	intent.putExtra("ARG_MODULE_ID", moduleId);
		        	appContext.startActivity(intent);
		        }
		        else {
				  	Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
				  	intent.putExtra("ARG_MODULE_ID", moduleId);
				  	intent.putExtra("ARG_FORUM_ID", forumId);
				  	startActivityForResult(intent, 4);
		        }
        		
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    /**
     * Re-enables the refresh item each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Records the tracked screen, then wires the host's app-bar search text, if present, to expand
	 * the search item; search mode 2 shows that text and other modes hide it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		appContext.screenTracker.setScreen(FeedType.FeedArticleView);

		TextView mAppbarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
		if (null != mAppbarSearch) {
			mAppbarSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchMenuItem.expandActionView();
				}
			});
			if (appContext.uiSettings.getSearchMode() == 2) {
				mAppbarSearch.setVisibility(View.VISIBLE);
			}
			else {
				mAppbarSearch.setVisibility(View.GONE);
			}
		}

		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Shows the progress view; failures, such as no view yet, are only logged.
	 */
	private void showLoading() {
		try {
			getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }
		catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Hides the progress bar once its fade-out ends, since the alpha animation alone does not
	 * change the view's visibility.
	 */
	class HideProgressListener implements Animation.AnimationListener {
		
		private ProgressBar progressBar;
		
		public HideProgressListener(ProgressBar progress) {
			progressBar = progress;
		}
		
		public void onAnimationStart(Animation animation) {
			
		}
		
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing when the fragment has no view; otherwise plays fade_out_fast and lets
	 * HideProgressListener hide the bar at its end.
	 */
	private void fadeOutLoading() {

    	try {
    		if(getView() != null) {
	    	    ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
	   	        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
	   	        fadeOut.setAnimationListener(new HideProgressListener(progressBar));
	   	        progressBar.startAnimation(fadeOut);
	   	    }
		}
		catch(Exception ex) {
			ErrorLogger.log(ex);
		}
    }
	
	/**
	 * Fetches page getPage() + 1 for the display mode in the background, then on the UI thread
	 * merges top topics and announcements into page 0, converts everything into ForumItem rows and
	 * appends them. Two flags report failure: the success field for a failed StartedBy or
	 * RepliedBy result, and the Boolean result for an exception.
	 */
	private class LoadTopicsTask extends AsyncLoadTask<Void, Void, Boolean> {
		/**
		 * Filled only on page 0 in Subscribed mode.
		 */
		private List<ForumInfo> subscribedForums;
		/**
		 * Filled only on page 0 in Browse mode, from the TOP request; announcements come from the
		 * ANN request.
		 */
		private List<TopicInfo> topTopics;
		private List<TopicInfo> announcements;
		private List<TopicInfo> topics;
		/**
		 * Set only from a StartedBy or RepliedBy result, and checked before the Boolean result.
		 */
		private boolean success = true;
		private String errorMessage;
		
		/**
		 * Runs on the UI thread. The progress view appears only when the list is empty, so later
		 * pages rely on the footer as their indicator.
		 */
		@Override
		public void onPreExecute() {
			// Set on the UI thread before work begins and cleared once a load succeeds or fails;
			// the scroll listener checks it so that no second page request starts.
			loading = true;

			//display loading bar
			if(getAdapter() == null || getAdapter().getCount() == 0)
				showLoading();
		}
		
		@Override
		public void onProgressUpdate(Void... values) {
			
		}

		@Override
		public Boolean doInBackground(Void... params) {
			
			try {
				// Example: after a reset page is -1, so pageIdx is 0, which also triggers the
				// page-0-only requests below.
				int pageIdx = getPage() + 1;
				// User info and the session are loaded before the first request that lacks them;
				// when no session is saved, the stored credentials are used to log in first.
				if(getModuleInfo().userInfo == null) {
					appContext.forumHelper.loadUserInfo(moduleId);
				}
				
				if(getModuleInfo().sessionInfo == null) {
					if(appContext.forumHelper.isSessionSaved() == false) {
						String userName = appContext.credentialStore.getUserName(getModuleInfo());
		    			String password = appContext.credentialStore.getPassword(getModuleInfo());
		    			appContext.forumHelper.login(userName, password);
					}
					//load session info
					appContext.forumHelper.loadSession(moduleId);
				}
				
				// On page 0 Browse mode makes three requests in order: TOP, ANN, then the normal
				// list with an empty filter; later pages make only the last.
				if(getDisplayMode() == BrowseMode.Browse) {
					if(pageIdx == 0) {
						//load top topics
						topTopics = appContext.forumHelper.getForumTopics(moduleId, getForumId(), pageIdx, getPageSize(), "TOP");
						//load announcements
						announcements = appContext.forumHelper.getForumTopics(moduleId, getForumId(), pageIdx, getPageSize(), "ANN");
					}
					topics = appContext.forumHelper.getForumTopics(moduleId, getForumId(), pageIdx, getPageSize(), "");
				}
				else if(getDisplayMode() == BrowseMode.Subscribed) {
					topics = appContext.forumHelper.getSubscribedTopics(moduleId, pageIdx, getPageSize());
					
					//load subscribed forum
					if(pageIdx == 0) {
						appContext.forumHelper.loadSubscribedForums(moduleId);
						subscribedForums = appContext.forumHelper.getSubscribedForums(moduleId);
					}
				}
				else if(getDisplayMode() == BrowseMode.Participated) {
					topics = appContext.forumHelper.getParticipatedTopics(moduleId, pageIdx, getPageSize(), getUserName(), getUserId());
				}
				else if(getDisplayMode() == BrowseMode.Unread) {
					topics = appContext.forumHelper.getUnreadTopics(moduleId, pageIdx, getPageSize());
				}
				else if(getDisplayMode() == BrowseMode.Timeline) {
					topics = appContext.forumHelper.getTimelineTopics(moduleId, pageIdx, getPageSize());
				}
				else if(getDisplayMode() == BrowseMode.StartedBy) {
			   	 	ForumHelper.LoadResult<List<TopicInfo>> result = appContext.forumHelper.getStartedByTopics(moduleId, getUserName(), getUserId());
			   	 	if(result != null) {
		   	 			topics = result.data;
		   	 			success = result.success;
		   	 			errorMessage = result.errorMessage;
			   	 	}
			   	 	// These modes return everything in one call, so no further page is asked for.
			   	 	hasMore = false;
				}
				else if(getDisplayMode() == BrowseMode.RepliedBy) {
			   	 	ForumHelper.LoadResult<List<TopicInfo>> result = appContext.forumHelper.getRepliedByTopics(moduleId, getUserName(), getUserId());
			   	 	if(result != null) {
		   	 			topics = result.data;
		   	 			success = result.success;
		   	 			errorMessage = result.errorMessage;
			   	 	}
			   	 	hasMore = false;
				}
				else if(getDisplayMode() == BrowseMode.Search) {
			   	 	topics = appContext.forumHelper.searchTopics(moduleId, pageIdx, getPageSize(), getSearchQuery());
				}
			}
			catch (Exception e) {
				ErrorLogger.log(e);
				// An exception makes the Boolean result false while the success field stays true,
				// so the generic error path below handles it.
				return false;
			}

			return true;
		}
		
		@Override
		public void onPostExecute(final Boolean success) {

			try
			{
				// A detached fragment has no views to update.
				if(!isAdded())
					return;
				
				//if not success display Error Message
				if(!this.success)
				{
					if(!TextUtils.isEmpty(errorMessage))
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					if(getAdapter() != null && getAdapter().getCount() > 0) {
						getEmptyView().setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
					}
					else {
						getEmptyView().setVisibility(View.VISIBLE);
						getListView().setVisibility(View.GONE);
					}
					// Loading is cleared, so the next scroll asks for the same page again.
					setLoading(false);
					fadeOutLoading();
					return;
				}
				
				if (success != null && success)
				{
					// With neither topics nor forums, nothing came back; the empty text shows and
					// page is not advanced.
					if(topics == null && subscribedForums == null) {
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);
						fadeOutLoading();
						return;
					}
					
					// page is advanced only on success, so a failed request keeps its index for
					// the next try; the first load moves page from -1 to 0.
					nextPage();

					if(getPage() == 0) {
						// Top topics go ahead of the normal topics in the server's order;
						// announcements are inserted afterwards, so they end up above the top
						// topics, in their own order too.
						int at = 0;
						if(topTopics != null && topTopics.size() > 0) {
							for (TopicInfo topic : topTopics) {
								// Hidden top topics and announcements are dropped; hidden normal
								// topics stay and the adapter strikes them through.
								if(topic.hidden) continue;
								topic.isTopTopic = true;
								topics.add(at++, topic);
		                    }
						}
						
						at = 0;
						if(announcements != null && announcements.size() > 0) {
							for (TopicInfo topic : announcements) {
								if(topic.hidden) continue;
								topic.isAnnouncement = true;
								topics.add(at++, topic);
		                    }
						}
					}
					
					// Subscribed forums, present on page 0 only, go ahead of the topic rows.
					List<ForumItem> items = new ArrayList<ForumItem>();
					
					if(subscribedForums != null && subscribedForums.size() > 0) {
						for (ForumInfo forum : subscribedForums) {
							ForumItem forumItem = new ForumItem();
							forumItem.type = ForumItem.ItemType.Forum;
							forumItem.forumId = forum.forumId;
							forumItem.forumName = forum.name;
							forumItem.read = forum.read;
							items.add(forumItem);
	                    }
					}
					
					for (TopicInfo topic : topics) {
						ForumItem topicItem = new ForumItem();
						topicItem.type = ForumItem.ItemType.Topic;
						topicItem.forumId = topic.forumId;
						topicItem.topicId = topic.topicId;
						topicItem.title = topic.title;
						// sticky takes isTopTopic, which the page-0 merge above sets for top
						// topics.
						topicItem.sticky = topic.isTopTopic;
						topicItem.announcement = topic.isAnnouncement;
						topicItem.closed = topic.closed;
						topicItem.hidden = topic.hidden;
						topicItem.replyCount = topic.replyCount;
						topicItem.read = topic.read;
						topicItem.viewCount = topic.viewCount;
						topicItem.authorName = topic.authorName;
						topicItem.authorNickname = topic.authorNickname;
						topicItem.authorLogin = topic.authorLogin;
						topicItem.likeCount = topic.likeCount;
						topicItem.lastPostDate = topic.lastPostDate;
						topicItem.createdDate = topic.createdDate;
						topicItem.shortContent = topic.shortContent;
						topicItem.avatarUrl = topic.avatarUrl;
						topicItem.subscribed = topic.subscribed;
						topicItem.lastPostId = topic.lastPostId;
						topicItem.lastPostUrl = topic.lastPostUrl;
						topicItem.firstPostId = topic.firstPostId;
						topicItem.authorId = topic.authorId;
						topicItem.iconUrl = topic.iconUrl;
						topicItem.imageUrl = topic.imageUrl;
						topicItem.forumTitle = topic.forumTitle;
						
						items.add(topicItem);
	                }
					
					// The first successful load builds the adapter with these items and the
					// theme's topic card and sets it on the list; later pages are appended to it.
					if(getAdapter() == null){
						if(appContext.themeManager.isDarkTheme()) {
							setAdapter(new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark));
						}
						else {
							setAdapter(new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light));
						}
		            	getListView().setAdapter(getAdapter());
					}
					else {
						getAdapter().addAll(items);
						
						// Covers a list that has no adapter set although one exists, as when a new
						// list replaced the old one.
						if(getListView().getAdapter() == null)
							getListView().setAdapter(getAdapter());
					}
					
					// Example with pageSize 20: 20 topics keep paging on, 13 end it. On page 0 the
					// merged top topics and announcements count toward this size.
					if(topics.size() < getPageSize())
					{
						setHasMore(false);       	
					}

					
					// Removing the footer once paging ends also takes it out of totalItemCount in
					// the scroll check.
					if(!getHasMore()) {
		    			getListView().removeFooterView(getFooterView());
		    		}
					if(getAdapter() != null && getAdapter().getCount() != 0)
					{
						getListView().setVisibility(View.VISIBLE);
		            	getEmptyView().setVisibility(View.GONE);
					}
	            	else
	            	{
	            		getListView().setVisibility(View.GONE);
		            	getEmptyView().setVisibility(View.VISIBLE);
	            	}
					if(getPage() == 0) {
						// After a first page the list scrolls to the first row under the header.
						getListView().setSelectionAfterHeaderView();
					}
					setLoading(false);

					fadeOutLoading();
				}
				else {
					// Reached when doInBackground threw.
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
					// A later page that fails leaves the topics already shown in place, and the
					// next scroll asks for it again.
					if(getAdapter() == null || getAdapter().getCount() == 0) {
						getListView().setVisibility(View.GONE);
	                	getEmptyView().setVisibility(View.VISIBLE);
					}
					setLoading(false);
					fadeOutLoading();
				}
			}
			catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	public int getPage() {
    	return page;
    }

	/**
	 * Post-increment: returns the old index and leaves page one higher, so -1 is returned and page
	 * becomes 0; LoadTopicsTask ignores the return value.
	 */
	public int nextPage() {
    	return page++;
    }

	public int getPageSize() {
    	return pageSize;
    }

	/**
	 * Read by the scroll listener and by LoadTopicsTask, which also writes it through setHasMore.
	 */
	public boolean getHasMore() {
    	return hasMore;
    }

	public void setHasMore(boolean hasMore) {
    	this.hasMore = hasMore;
    }

	public boolean getLoading() {
    	return loading;
    }

	public void setLoading(boolean loading) {
    	this.loading = loading;
    }

	public TextView getEmptyView() {
    	return emptyView;
    }

	public ObservableListView getListView() {
    	return listView;
    }

	public View getFooterView() {
    	return footerView;
    }
	
	public LoadTopicsTask getLoadTask() {
    	return loadTask;
    }
	
	public void setLoadTask(LoadTopicsTask task) {
    	this.loadTask = task;
    }
	
	public TopicAdapter getAdapter() {
    	return adapter;
    }
	
	public void setAdapter(TopicAdapter adapter) {
    	this.adapter = adapter;
    }
	
	public BrowseMode getDisplayMode() {
		return displayMode;
    }

	public String getForumId() {
	    return forumId;
    }

	/**
	 * Subtracted from list positions in click and context-menu handling to get adapter indices.
	 */
	public int getHeaderCount() {
	    return headerCount;
    }
	
	public String getUserName() {
	    return userName;
    }
	
	public String getUserId() {
	    return userId;
    }
	
	public ForumModule getModuleInfo() {
	    return moduleInfo;
    }
	
	public String getSearchQuery() {
	    return searchQuery;
    }
	
	/**
	 * Scrolling up hides the FAB and, with MainActivity as host, the app bar and media player bar;
	 * scrolling down shows them again. Each one is only changed when its current state differs,
	 * and the FAB only when showFab is set.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if(scrollState == ScrollState.UP) {
			if(showFab && !fab.isHidden())
				fab.hide(true);
		} else if(scrollState == ScrollState.DOWN) {
			if(showFab && fab.isHidden())
				fab.show(true);
		}
		
		if(mainActivity != null) {
		    if(scrollState == ScrollState.UP) {
		      	if (mainActivity.isAppBarVisible()) {
		      		mainActivity.hideAppBar(null);
		      		appContext.mediaController.hidePlayerBar();
		      	}
		    } else if(scrollState == ScrollState.DOWN) {
		      	if (!mainActivity.isAppBarVisible()) {
		      		mainActivity.showAppBar(null);
		      		appContext.mediaController.showPlayerBar();
		      	}
		    }
		}
	}

	/**
	 * Only the up or cancel event is used; this callback and onDownMotionEvent are required by the
	 * interface and left empty.
	 */
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onDownMotionEvent() {

	}

	/**
	 * Sets up the pull-to-refresh container: its colors, a spinner offset below the action bar,
	 * the swipeable children and a theme background.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		swipeLayout = (MultiSwipeRefreshLayout)view.findViewById(R.id.swipe_container);
	    swipeLayout.setOnRefreshListener(this);
	    swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
	    
		int starting_margin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int ending_margin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		int barsHeight = getActionBarHeight() + DimenUtils.dpToPx(getContext(), 50.0F);

		// The spinner travels from barsHeight plus the start margin to barsHeight plus the end
		// margin, where barsHeight is the action bar height plus DimenUtils.dpToPx of 50.
		swipeLayout.setProgressViewOffset(false, barsHeight + starting_margin, barsHeight + ending_margin);

	    // Both the list and the empty text are registered as swipeable, as either one may be the
	    // visible view.
	    swipeLayout.setSwipeableChildren(R.id.list, R.id.empty);
		
	    if(appContext.themeManager.isDarkTheme()) {
			swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		}
		else {
			swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}
	
	/**
	 * pos is a list position including the header: it locates the on-screen row, and pos minus
	 * headerCount indexes the adapter. Example with one header: context-menu position 4 finds the
	 * row for list position 4 and hands adapter index 3 to SubscribeTask.
	 */
	private void toggleSubscribeAt(int pos) {
	    try
	    {
			ForumItem topicItem = getAdapter().getItem(pos - getHeaderCount());
			// The icon is flipped optimistically before the request; SubscribeTask toggles the
			// item's subscribed flag in its background step and restores both on failure.
			if(topicItem.subscribed) {
				getChildViewAt(pos).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
			}
			else {
				getChildViewAt(pos).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
			}

			// The task reads the item again by this adapter index in its onPreExecute.
			SubscribeTask subscribeTask = new SubscribeTask(pos - getHeaderCount());
			subscribeTask.execute();
	    }
	    catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		catch (Error err) {
			ErrorLogger.log(err);
		}
    }
}
