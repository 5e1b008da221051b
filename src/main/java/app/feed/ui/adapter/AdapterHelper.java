package app.feed.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shared by the article lists of the main screen: builds the rows that stand where the program's
 * ad slots were (placeholders) and the header row.
 */
public class AdapterHelper {
    public View createPlaceholderView(ViewGroup parent, int heightPx) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        return view;
    }
}
