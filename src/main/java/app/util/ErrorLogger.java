package app.util;

import android.util.Log;

public final class ErrorLogger {
    private static final String TAG = "App";

    public static void log(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
