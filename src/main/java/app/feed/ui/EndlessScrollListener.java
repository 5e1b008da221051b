/*
 * Pages a grid list as it scrolls: onScrolled compares the item count with the last visible
 * position and asks the subclass for the next page; reset restarts the count.
 */
package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Calls onLoadMore once the last visible item nears the end, again only after the list has grown. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int previousTotal;
    private int currentPage;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // Example: 20 items, last visible 15: 15 + 5 >= 20 loads page 1; no further load until the
        // count exceeds 20.
        if (total > previousTotal && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            previousTotal = total;
            onLoadMore(++currentPage);
        }
    }

    public void reset() {
        previousTotal = 0;
        currentPage = 0;
    }
}
