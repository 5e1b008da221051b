package app.feed.data;

import android.content.Context;
import android.content.res.Resources;

public final class ConfigHelper {
    /** Keeps the application's resources on the activity's configuration (orientation, size, locale). */
    @SuppressWarnings("deprecation")
    public static void apply(Context context) {
        Resources own = context.getResources();
        context.getApplicationContext().getResources().updateConfiguration(own.getConfiguration(), own.getDisplayMetrics());
    }
}
