/*
 * A Material bottom-sheet dialog opened with a theme resource that the caller chooses and that is
 * passed straight to the base class.
 */
package app.feed.widget;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ThemedBottomSheetDialog extends BottomSheetDialog {
    public ThemedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
