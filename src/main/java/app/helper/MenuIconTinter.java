/*
 * Recolours a menu item's icon from a colour resource. mutate() gives the icon its own state, so
 * the tint does not reach other uses of the same drawable; an item without an icon is left alone.
 */
package app.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

public final class MenuIconTinter {
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon = icon.mutate();
            icon.setTint(ContextCompat.getColor(context, colorRes));
            item.setIcon(icon);
        }
    }
}
