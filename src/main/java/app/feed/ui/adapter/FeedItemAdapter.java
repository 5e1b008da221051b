package app.feed.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.roznama.records.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import app.helper.TextFormatter;

/**
 * The article rows of FeedArticleListFragment. Entry 0 of the list is the header null, every other
 * null a placeholder slot (where the program's ad slots were). View types: -2 header and -1
 * placeholder take the full row; an article's type is its layout resource, which the fragment's
 * span lookups give one span, and which keeps rows of different layouts apart in the shared
 * RecycledViewPool.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.Holder> {
    public static final int TYPE_HEADER = -2;
    public static final int TYPE_PLACEHOLDER = -1;

    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final int layoutRes;
    private final int layoutRes2;
    private final int spacing;
    private final boolean grid;
    private final boolean flat;
    private final int firstRowEnd;
    private final AdapterHelper helper;
    private final Map<FeedItem, List<String>> images = new IdentityHashMap<>();

    /**
     * grid: grid and tile cells, spaced on every side; flat: the plain lists (LIST, LIST_RICH, the
     * default), rows without card and spacing, split by a divider. firstRowEnd is the position after
     * the header and the first row (where the first placeholder goes): that row gets the top spacing.
     */
    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, com.appyet.data.Module module,
                           Hashtable<Long, Feed> feedsById, Hashtable<Long, com.appyet.data.Module> modulesById,
                           int layoutRes, int layoutRes2, int spacing, boolean grid, boolean flat,
                           String layoutName, AdapterHelper helper, int firstRowEnd) {
        this.appContext = appContext;
        this.items = items != null ? items : new ArrayList<FeedItem>();
        this.layoutRes = layoutRes;
        this.layoutRes2 = layoutRes2;
        this.spacing = spacing;
        this.grid = grid;
        this.flat = flat;
        this.helper = helper;
        this.firstRowEnd = firstRowEnd;
    }

    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items != null ? items : new ArrayList<FeedItem>();
        images.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void refreshItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /** The rows show the same whether or not the list is on screen. */
    public void setActive(boolean active) {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? TYPE_HEADER : TYPE_PLACEHOLDER;
        }
        return layoutRes2 != -1 && getImages(item).size() >= 3 ? layoutRes2 : layoutRes;
    }

    /** The image addresses of the item's description, read once per item. */
    public List<String> getImages(FeedItem item) {
        List<String> list = images.get(item);
        if (list == null) {
            list = item.getImages();
            images.put(item, list);
        }
        return list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER || viewType == TYPE_PLACEHOLDER) {
            // The header is 1 px: a 0 px first row is not counted as visible, so the list would report
            // that it can scroll up at its top and the pull to refresh would never start.
            return new Holder(helper.createPlaceholderView(parent, viewType == TYPE_HEADER ? 1 : spacing));
        }
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        FeedItem item = items.get(position);
        if (item == null || h.title == null) {
            return;
        }
        boolean dark = appContext.themeManager.isDarkTheme();
        int s = spacing / 2;
        int top = position < firstRowEnd ? spacing : s;
        if (flat) {
            h.itemView.setPadding(0, 0, 0, 0);
        } else if (grid) {
            h.itemView.setPadding(s, top, s, s);
        } else {
            h.itemView.setPadding(spacing, top, spacing, s);
        }
        h.card.setBackgroundResource(flat ? 0 : dark ? R.color.card_background_dark : R.color.card_background_light);
        h.divider.setVisibility(flat ? View.VISIBLE : View.GONE);

        int titleColor = dark ? R.color.theme_dark_title : R.color.theme_light_title;
        int footerColor = dark ? R.color.theme_dark_footer : R.color.theme_light_footer;
        h.title.setText(item.getTitle() == null ? "" : TextFormatter.format(appContext, item.getTitle()));
        // Read articles are dimmed to the footer colour.
        h.title.setTextColor(appContext.getResources().getColor(item.getIsRead() ? footerColor : titleColor));
        h.feed.setText(item.getFeed() != null && item.getFeed().getTitle() != null ? item.getFeed().getTitle() : "");
        h.time.setText(item.getPubDate() == null ? ""
                : android.text.format.DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime()));
        h.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playState;
        String state = item.isPlaying ? "\u25B6" : "";
        if (item.DownloadState == Download.STATE_COMPLETED) {
            state += "\u2713";
        } else if (item.DownloadState >= 0) {
            state += Math.max(0, (int) item.PercentDownloaded) + "%";
        }
        h.download.setText(state);
        h.download.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);

        List<String> list = getImages(item);
        String first = item.getThumbnail() != null ? item.getThumbnail() : list.isEmpty() ? null : list.get(0);
        for (int i = 0; i < h.thumbs.length; i++) {
            String uri = i == 0 ? first : i < list.size() ? list.get(i) : null;
            h.thumbs[i].setVisibility(uri == null ? View.GONE : View.VISIBLE);
            if (uri != null) {
                h.thumbs[i].setImageURI(uri);
            }
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView title, feed, time, star, download;
        public final View card, divider;
        public final SimpleDraweeView[] thumbs;

        public Holder(View v) {
            super(v);
            title = v.findViewById(R.id.feeditem_title);
            feed = v.findViewById(R.id.feeditem_feed);
            time = v.findViewById(R.id.feeditem_time);
            star = v.findViewById(R.id.feeditem_star);
            download = v.findViewById(R.id.feeditem_download);
            card = v.findViewById(R.id.feeditem_card);
            divider = v.findViewById(R.id.feeditem_divider);
            List<SimpleDraweeView> list = new ArrayList<>();
            for (int id : new int[]{R.id.feeditem_thumbnail, R.id.feeditem_thumbnail2, R.id.feeditem_thumbnail3}) {
                SimpleDraweeView thumb = v.findViewById(id);
                if (thumb != null) {
                    list.add(thumb);
                }
            }
            thumbs = list.toArray(new SimpleDraweeView[0]);
        }
    }
}
