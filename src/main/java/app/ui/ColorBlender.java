package app.ui;

import android.graphics.Color;

public final class ColorBlender {
    /** Mixes color toward black by amount (0 = unchanged, 1 = black), keeping alpha. */
    public static int blend(int color, double amount) {
        double keep = 1 - amount;
        return Color.argb(Color.alpha(color), (int) Math.round(Color.red(color) * keep),
                (int) Math.round(Color.green(color) * keep), (int) Math.round(Color.blue(color) * keep));
    }
}
