package app.util;

import android.graphics.Color;

public final class ColorUtils {
    /** Dark text colour used on light backgrounds. */
    public static final int DARK = 0xFF212121;

    /** White on a dark background, DARK on a light one (perceived brightness, YIQ). */
    public static int getForegroundColor(String background) {
        int c = Color.parseColor(background);
        int brightness = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
        return brightness >= 150 ? DARK : Color.WHITE;
    }
}
