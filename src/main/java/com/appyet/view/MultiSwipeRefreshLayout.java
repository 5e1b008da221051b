/*
 * Lets a SwipeRefreshLayout that holds several scrollable children decide whether the pull may
 * start. It checks the ids given to setSwipeableChildren, in order, and uses only the first child
 * that is found and visible; with no ids set, the base class decides.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** The pull is blocked while the first visible child of setSwipeableChildren can still scroll up. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren != null) {
            for (int id : swipeableChildren) {
                View child = findViewById(id);
                if (child != null && child.getVisibility() == View.VISIBLE) {
                    // canScrollVertically(-1) is true while this child is below its top, so the
                    // pull stays blocked until it is scrolled fully up; ids after it are not
                    // checked.
                    return child.canScrollVertically(-1);
                }
            }
        }
        // Reached when no ids are set or none of them matches a visible child.
        return super.canChildScrollUp();
    }
}
