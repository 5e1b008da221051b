/*
 * Shows LAYOUTS as a single-choice list. The caller sets moduleId, module and layoutChangeListener
 * on the fields before showing. A tap saves the layout for moduleId in the database, tells the
 * listener and dismisses; any dismissal is passed on to the listener from setOnDismissListener.
 */
package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;

import java.util.Arrays;

/** Lists the list layouts with the module's one checked; a choice is kept for the module and goes to layoutChangeListener. */
public class LayoutPickerDialog extends DialogFragment {
    /**
     * The array order is the row order, so a row's index maps straight to its layout name.
     */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2",
            "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};
    /**
     * moduleId is where the choice is saved; module only gives the current layout to check.
     */
    public Long moduleId;
    public com.appyet.data.Module module;
    public OnLayoutChangeListener layoutChangeListener;
    private DialogInterface.OnDismissListener onDismissListener;

    public interface OnLayoutChangeListener {
        void onLayoutChanged(String layout);
    }

    public static LayoutPickerDialog newInstance() {
        return new LayoutPickerDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 checks no row, for no module or a layout name not in LAYOUTS.
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(LAYOUTS, checked, (dialog, which) -> {
                    ((ApplicationContext) requireContext().getApplicationContext()).database
                            .setModuleLayout(moduleId, LAYOUTS[which]);
                    if (layoutChangeListener != null) {
                        layoutChangeListener.onLayoutChanged(LAYOUTS[which]);
                    }
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The DialogFragment's own dismissal handling runs first, then the extra listener.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
