/*
 * Gives each RecyclerView one helper that sets the same click and long-click listeners on every
 * row, maps a click to the row's adapter position, and then calls the listeners set through the
 * chained setters.
 */
package app.feed.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.WeakHashMap;

/** Item click and long click for a RecyclerView's rows; one instance per view. */
public class ItemClickSupport {
    /**
     * Weak keys let an entry go once its RecyclerView is no longer referenced elsewhere.
     */
    private static final Map<RecyclerView, ItemClickSupport> INSTANCES = new WeakHashMap<>();
    private RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    /**
     * The position is looked up at click time, so it stays right after inserts or removals;
     * NO_POSITION, as for a row being removed, is ignored.
     */
    private final View.OnClickListener clickListener = v -> {
        int position = recyclerView.getChildAdapterPosition(v);
        if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
            onItemClickListener.onItemClicked(recyclerView, position, v);
        }
    };

    private final View.OnLongClickListener longClickListener = v -> {
        int position = recyclerView.getChildAdapterPosition(v);
        // Without a listener or a position, the long click is not consumed.
        return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Rows get the listeners as they attach, which covers new and recycled rows; detaching
        // leaves them in place.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                attach(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        // Rows already on screen when the helper is created.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            attach(recyclerView.getChildAt(i));
        }
    }

    private void attach(View row) {
        row.setOnClickListener(clickListener);
        row.setOnLongClickListener(longClickListener);
    }

    /**
     * Repeated calls for a view return the same helper, so setting a listener again replaces the
     * previous one.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = INSTANCES.get(view);
        if (support == null) {
            support = new ItemClickSupport(view);
            INSTANCES.put(view, support);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
