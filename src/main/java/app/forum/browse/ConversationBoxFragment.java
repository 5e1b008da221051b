/*
 * Shows one forum module's conversations as a list that loads page by page, each page fetched in a
 * ConversationLoadTask through forumHelper.getConversations and displayed by ConversationAdapter,
 * which reuses row views. onActivityCreated reads the module id, builds the list with a spacer
 * header and a loading footer, and starts the first load unless a task and its adapter already
 * exist. Scrolling to the end loads the next page. A refresh, or a result from the
 * new-conversation screen, clears the adapter, resets paging through restartPaging and loads
 * again. The fields page, hasMore and loadTask are shared by the scroll listener, the menu
 * handlers and onPostExecute, and a tapped row is handed to the host activity through
 * OnConversationSelectedListener.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.roznama.records.R;

import app.helper.AsyncLoadTask;
import app.helper.AsyncLoadTask.TaskStatus;
import app.helper.MenuIconTinter;
import app.core.data.forum.ConversationItem;
import app.core.data.forum.ConversationPage;
import app.forum.model.ForumModule;
import app.forum.helper.ForumHelper;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DimenUtils;
import app.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ConversationBoxFragment extends Fragment {
	public ApplicationContext appContext;
	public ConversationAdapter adapter;
	public ConversationLoadTask loadTask;
	public ListView listView;
	public TextView emptyView;
	public OnConversationSelectedListener listener;
	/**
	 * Index of the last page loaded; -1 means none yet, so the first request asks for page + 1 =
	 * 0. It only advances after a successful load.
	 */
	public int page = -1;
	/**
	 * Conversations asked for per request; a page shorter than this ends paging, e.g. 13 results
	 * against 20 clears hasMore.
	 */
	public int pageSize = 20;
	/**
	 * Cleared once a short page arrives; while false, scrolling loads nothing and the loading
	 * footer is removed.
	 */
	public boolean hasMore = true;
	/**
	 * The scroll listener starts no load while this is true; onPostExecute sets it to false after
	 * a successful page.
	 */
	public boolean loading = false;
	public View footerView;
	public ForumModule module;
	/**
	 * Read from the "ARG_MODULE_ID" argument and passed on to the loader, the sign-in and
	 * new-conversation screens, and the selection listener.
	 */
	public long moduleId;
	
	public ConversationBoxFragment() {
		
	}
	
	/**
	 * Get action bar height
	 * @return the action bar height in pixels
	 */
	public int getActionBarHeight(){
	  TypedValue tv = new TypedValue();
	  int attr[] = { R.attr.actionBarSize}; 
	  // Resolves the theme's actionBarSize against the activity; getDimensionPixelSize returns -1
	  // when the attribute has no dimension, and the array is recycled once read.
	  TypedArray ta = getActivity().obtainStyledAttributes(tv.data,attr); 
	  int mActionBarSize = ta.getDimensionPixelSize(0,-1);
	  ta.recycle();
	  return mActionBarSize;
	}
	
	/**
	 * Fade out progress
	 */
	public final void fadeOutProgress(){
		try{
		if (getView()!=null){
			ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
			Animation anim = android.view.animation.AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
			// The bar stays visible while it fades out; HideProgressListener sets it to GONE only
			// when the animation ends.
			anim.setAnimationListener(new HideProgressListener(progressBar));
			progressBar.startAnimation(anim);     
		}
		}
		catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Open the selected conversation
	 * @param position list position, including the header view
	 */
	public final void openItem(int position){
		// Position 0 is the spacer header added in onActivityCreated, so one is subtracted to get
		// the adapter index. A click on the header (-1) or on the loading footer (the adapter
		// count) opens nothing.
		if (position < 1 || position > adapter.getCount()) return;
		ConversationItem item = adapter.getItem(position-1);
		
		// The item goes into shared forum state before the listener runs, so the screen that opens
		// next can read the whole item and not just its id.
		appContext.forumState.selectedConversation = item;
		listener.onConversationSelected(moduleId, item.id);
	}
	
	/**
	 * Show progress
	 */
	public final void showProgress(){
		try{
		// Throws when the view doesn't exist yet; the exception is logged instead of escaping.
		ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
		progressBar.setVisibility(View.VISIBLE);
		}
		catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View rootView = getView();
		
		try{
		// The host must be an AppCompatActivity with a support action bar; if it isn't, the
		// exception is logged and every setup step below is skipped.
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// Get module id
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		
		// The module is kept so that the new-conversation menu item can check whether the user is
		// logged in.
		module = appContext.forumHelper.getForumModule(moduleId);

		// Get empty view
		emptyView = (TextView) rootView.findViewById(R.id.empty);
		// Kept hidden until a load finishes with no rows.
		emptyView.setVisibility(View.GONE);
		
		if (appContext.themeManager.isDarkTheme()) {
			emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
		}
		else{
			emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
		}

		// Setup list view
		listView = (ListView) rootView.findViewById(R.id.list);
		// The list stays hidden until the first page arrives, so an empty list never flashes on
		// screen.
		listView.setVisibility(View.GONE);				
		View headerView = new View(getActivity()); 
		// The spacer is the action bar height plus 2dp, e.g. 168 px plus 6 px at density 3 gives
		// 174 px, so the first row starts below a band the height of the action bar.
		headerView.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.dpToPx(appContext, 2)));
		headerView.setMinimumHeight(getActionBarHeight());
		headerView.setClickable(true);
		// Added before any adapter is set, so every position that onItemClick reports is one
		// higher than the adapter index; openItem subtracts that one.
		listView.addHeaderView(headerView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		    	openItem(position);
		    }
	    });
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (hasMore){
					if (visibleItemCount > 0 && totalItemCount > 0){
						// Load the next page when the end of the list is reached
						if ((firstVisibleItem + visibleItemCount == totalItemCount) && !loading){
							// A new task starts only when the previous one has FINISHED, so one
							// request is in flight at most; with no task yet, scrolling starts
							// nothing.
							if (loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED) {
								loadTask = new ConversationLoadTask();
								loadTask.execute();
							}
						}
					}
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {					
			}});
		
		if (hasMore){
			// The footer is added only while more pages may exist; it is kept in footerView so
			// that restartPaging can add it again after a reload.
			footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
			listView.addFooterView(footerView);
		}
		
		// Check adapter
		if (loadTask != null){
			// When a task already exists, a finished one has its adapter attached again, and the
			// row count decides whether the list or the empty view shows. A task still running
			// does this itself in onPostExecute, so it is left alone.
			if (loadTask.getStatus() == TaskStatus.FINISHED){
				if (adapter != null){
					if (adapter.getCount() > 0){
						listView.setAdapter(adapter);
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					else{
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
				else{
					// A finished task with no adapter means the first page never loaded, so the
					// empty view is shown.
					listView.setAdapter(adapter);
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
		else{
			// Only when no task exists at all is the first page requested.
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
		}
		catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}
	
	/** A reload starts paging over from page 0: more pages may exist again, and the loading footer shows. */
	private void restartPaging() {
		// The next request becomes page 0. The footer is added back only if the last page removed
		// it, so no second footer is stacked on the list.
		page = -1;
		hasMore = true;
		if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 8 is the request code used when ForumNewConversationActivity is started below, and a
		// result code of 1 is taken to mean a conversation was created.
		if (requestCode == 8){
			if (resultCode == 1){
				// A new conversation was created, reload the list
				if (adapter != null){
					// The adapter is cleared first because onPostExecute appends to an existing
					// adapter; without this, page 0 would come after the old rows.
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				restartPaging();
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the selection interface; a failed cast is thrown
			// again with the activity's name in the message.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// appContext is set here, before onActivityCreated, the menu and the tasks read it.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		
		try{
		// Tint menu icons to match the action bar
		MenuItem item = menu.findItem(R.id.menu_refresh);
		MenuItem newitem = menu.findItem(R.id.menu_new_conversation);
		
		// Icons are tinted white when the foreground colour computed for the action bar background
		// is white, and grey600 otherwise, so they contrast with the bar.
		if (ColorUtils.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE){
			item.setIcon(R.drawable.refresh);
			MenuIconTinter.tint(appContext, item, R.color.white);
			newitem.setIcon(R.drawable.pencil_outline);
			MenuIconTinter.tint(appContext, newitem, R.color.white);
		}
		else{
			item.setIcon(R.drawable.refresh);
			MenuIconTinter.tint(appContext, item, R.color.grey600);
			newitem.setIcon(R.drawable.pencil_outline);
			MenuIconTinter.tint(appContext, newitem, R.color.grey600);
		}
		
		}
		catch (Exception ex){
			ErrorLogger.log(ex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_conversation:
			// A user who isn't logged in is sent to sign-in, which is started without a request
			// code, so the list is not reloaded when it returns.
			if (!module.isLoggedIn()){
				Intent signIn = new Intent(appContext, ForumSignInActivity.class);
				signIn.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(signIn);
			}
			else{
				Intent newConversation = new Intent(appContext, ForumNewConversationActivity.class);
				newConversation.putExtra("ARG_MODULE_ID", moduleId);
	            // Started with request code 8 so that the result can trigger a reload in
	            // onActivityResult.
	            getActivity().startActivityForResult(newConversation, 8);
			}
			break;			
		case R.id.menu_refresh:
			
			// A refresh does nothing while a task is still running, so two loads never overlap;
			// with no task yet, the load starts directly.
			if (loadTask != null){
				if (loadTask.getStatus() == TaskStatus.FINISHED){
					if (adapter != null){
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					restartPaging();
					loadTask = new ConversationLoadTask();
			    	loadTask.execute();
				}
			}
			else{
				if (adapter != null){
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				restartPaging();
				loadTask = new ConversationLoadTask();
		    	loadTask.execute();
			}
			
			break;
			
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refresh = menu.findItem(R.id.menu_refresh);
		// Refresh is enabled again each time the menu is prepared.
		refresh.setEnabled(true);	
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setMenuVisibility(true);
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
		
	/**
	 * Caches a row's child views in the row's tag, so a reused row skips the findViewById lookups.
	 */
	public class ConversationViewHolder {
		public TextView titleView;
		public TextView authorView;
		public SimpleDraweeView avatarView;
		public TextView contentView;
		public TextView timeView;
	}
	
	public class ConversationAdapter extends ArrayAdapter<ConversationItem> {

		public ApplicationContext appContext;
		public List<ConversationItem> items;
		public LayoutInflater inflater;
		public int layoutResId;

		public ConversationAdapter(Context context, int layoutResourceId,
				List<ConversationItem> items, int layoutCardResourceId) {
			// ArrayAdapter keeps this same list, so addAll on the adapter grows the items that
			// getView reads. Rows are inflated from the card layout, not from layoutResourceId.
			super(context, layoutResourceId, items);
			appContext = (ApplicationContext) context.getApplicationContext();
			this.items = items;
			layoutResId = layoutCardResourceId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ConversationViewHolder holder;
				if (convertView == null) {

					convertView = inflater.inflate(layoutResId, null, false);

					holder = new ConversationViewHolder();
					holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
					
					convertView.setTag(holder);
				} else {
					holder = (ConversationViewHolder) convertView.getTag();
				}

				// The author's entry in participants can supply an avatar URL and a username. The
				// username is stored as bytes and decoded with the platform default charset, and
				// the raw author value is used when no username is found.
				ConversationItem conv = items.get(position);
				String avatarUrl = null;
				String username = null;
				
				if (conv.participants != null){
					if (conv.participants.containsKey(conv.author)){
						HashMap map = (HashMap) conv.participants.get(conv.author);
						if (map.containsKey("icon_url")){
							avatarUrl = (String) map.get("icon_url");
						}
						
						if (map.containsKey("username")){
							username = new String((byte[])map.get("username"));
						}
					}
				}
				
				// A missing or empty icon URL, or no participants, falls back to a default avatar
				// that matches the theme, so a recycled row never keeps the previous row's avatar.
				if (avatarUrl != null && avatarUrl.length() > 0){
						Uri uri = Uri.parse(avatarUrl);
						
						// Passing the old controller lets Fresco reuse what the recycled view
						// already holds.
						DraweeController controller = Fresco.newDraweeControllerBuilder()
								.setUri(uri)
								.setAutoPlayAnimations(true)
								.setOldController(holder.avatarView.getController()).build(); 
						
						holder.avatarView.setController(controller);	
				}
				else{
					if (appContext.themeManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}
				
				if (username == null) {
					username = conv.author;
				}
				
				holder.authorView.setText(username);
				
				// A missing date shows blank text rather than hiding the view, so a reused row
				// never keeps the previous row's time.
				if (conv.date != null){
					holder.timeView.setVisibility(View.VISIBLE);
					
					// Show the time for today's items, the date otherwise
					if (DateUtils.isSameDay(conv.date, new Date())){
						holder.timeView.setText(DateUtils.formatTime(appContext, conv.date, TimeZone.getDefault()));
					}
					else{
						holder.timeView.setText(DateUtils.formatDate(appContext, conv.date, TimeZone.getDefault()));
					}
				}
				else{
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}
				
				// Colours are set again on every bind, so a reused row always matches the current
				// theme.
				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}
				
				// A missing or empty title hides the title view, and a row that has a title shows
				// it again.
				if (conv.title != null && conv.title.length() > 0){
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conv.title);
				}
				else{
					holder.titleView.setVisibility(View.GONE);					
				}
			} catch (Exception ex) {
				// A failure while binding is logged, and the row is returned as far as it was
				// bound.
				ErrorLogger.log(ex);
			}

			return convertView;
		}
	}

	public class ConversationLoadTask extends AsyncLoadTask<Void, Void, ForumHelper.LoadResult<ConversationPage>> {

	    public ConversationLoadTask() {
	    }

	    @Override
	    public void onPreExecute() {
	    	// Before each request the empty view is hidden and the progress bar is shown.
	    	emptyView.setVisibility(View.GONE);
	    	showProgress();
	    } 
	    
		@Override
	    public ForumHelper.LoadResult<ConversationPage> doInBackground(Void... params) {
			try{
				// Asks for the page after the last loaded one. page changes only in onPostExecute
				// on success, so a failed page is requested again on the next trigger. An
				// exception returns null, which counts as a failure.
				return appContext.forumHelper.getConversations(moduleId, page + 1, pageSize);
			}
			catch (Exception ex){
				ErrorLogger.log(ex);
				return null;
			}
	    }

	    @Override
	    public void onPostExecute(ForumHelper.LoadResult<ConversationPage> result) {
	    	// A result that arrives after the fragment is detached is dropped, since the view
	    	// updates and getString below need an attached fragment.
	    	if (!isAdded()) return;
			
			if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
				page++;
				
				// The first successful page becomes the adapter's list, and the card layout
				// follows the theme; later pages are appended.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_light);
					} 
					listView.setAdapter(adapter);
				}
				else{
					adapter.addAll(result.data.conversations);
					// An adapter that outlived its list view is attached to the current one.
					if (listView.getAdapter() == null){
						listView.setAdapter(adapter);
					}
				}

				// Any short page ends paging, including an empty one, e.g. 0 < 20.
				if (result.data.conversations.size() < pageSize){
					hasMore = false;
				}
				
				if (!hasMore){
					listView.removeFooterView(footerView);
				}

				if (adapter != null && adapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}				
								
				// After the first page, the list is positioned at the first row after the header.
				if (page == 0){
					listView.setSelectionAfterHeaderView();
				}
				
				loading = false;
			    fadeOutProgress();
				
			} else {
				// A later page that fails leaves the conversations already shown in place.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				String errorMessage;
				// The server's message is shown when present; otherwise a generic error message is
				// used.
				if (result != null && result.errorMessage != null && result.errorMessage.length() > 0) {
					errorMessage = result.errorMessage;
				} else {
					errorMessage = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
			fadeOutProgress();
	    }

	    @Override
	    public void onProgressUpdate(Void... values) {
	    }
	    
	}
	
	/**
	 * A view animation ends with the view visible again, so this listener sets the bar to GONE
	 * once the fade ends to keep it hidden.
	 */
	public class HideProgressListener implements Animation.AnimationListener{ 
		public ProgressBar progressBar;
		
		public HideProgressListener(ProgressBar progress){
			progressBar = progress;
		}
       public void onAnimationStart(Animation animation) {}
       public void onAnimationRepeat(Animation animation) {}
       public void onAnimationEnd(Animation animation) {
           //Hide progress after animation ended!
    	   progressBar.setVisibility(View.GONE);
       }
	}

	// Container Activity must implement this interface
	public interface OnConversationSelectedListener {
		/**
		 * Receives the module id and the selected conversation's id.
		 */
		public void onConversationSelected(Long moduleId, String postId);
	}
	
}
