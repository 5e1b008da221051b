package g.i.a.d;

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
public class d_2 extends LinearLayout {
    public enum c_2 { LIST }

    public interface d_3 {
        boolean onMenuItemClick(MenuItem item);
    }

    private final d_3 listener;
    private final boolean isDark;

    public d_2(Context context, c_2 type, CharSequence title, d_3 listener, boolean isDark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.isDark = isDark;
    }

    /** Shows the visible items of menuRes, less those in hiddenIds. */
    public void g(int menuRes, List<Integer> hiddenIds) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible() && !hiddenIds.contains(item.getItemId())) {
                TextView row = row(item.getTitle());
                row.setOnClickListener(v -> listener.onMenuItemClick(item));
                addView(row);
            }
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int pad = DimenUtils.dpToPx(getContext(), 16);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(16);
        row.setTextColor(isDark ? Color.WHITE : 0xDE000000);
        row.setText(text);
        return row;
    }
}
