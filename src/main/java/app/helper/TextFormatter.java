package app.helper;

import android.content.Context;
import android.text.Html;

public final class TextFormatter {
    /** Plain title: HTML entities decoded, surrounding white space trimmed. */
    public static String format(Context context, String text) {
        return Html.fromHtml(text.trim(), Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
