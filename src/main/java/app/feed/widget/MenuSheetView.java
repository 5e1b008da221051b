/*
 * Builds a vertical list of text rows from a menu resource: one row for each visible item whose id
 * is not in hiddenIds. Clicking a row passes that item to the listener. A PopupMenu is created
 * only to inflate the resource into a Menu and is never shown. Row text colour follows the isDark
 * flag given at construction.
 */
package app.feed.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import app.util.DimenUtils;

/** The item sheet: one row per menu item, text readable on the dark or light sheet. */
public class MenuSheetView extends LinearLayout {
    public enum MenuType { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean isDark;

    public MenuSheetView(Context context, MenuType type, CharSequence title, OnMenuItemClickListener listener, boolean isDark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.isDark = isDark;
    }

    /** Shows the visible items of menuRes, less those in hiddenIds. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible() && !hiddenIds.contains(item.getItemId())) {
                TextView row = row(item.getTitle());
                // The listener's boolean result is ignored. Each lambda keeps its own final item,
                // so a row always reports the item it was built from.
                row.setOnClickListener(v -> listener.onMenuItemClick(item));
                addView(row);
            }
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        // 16dp is converted to pixels and used on all four sides, so rows keep the same spacing at
        // any screen density.
        int pad = DimenUtils.dpToPx(getContext(), 16);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(16);
        // White text on a dark sheet; on a light sheet, the fixed ARGB value written here.
        row.setTextColor(isDark ? Color.WHITE : 0xDE000000);
        row.setText(text);
        return row;
    }
}
