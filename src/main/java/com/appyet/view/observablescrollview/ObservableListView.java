/*
 * Reports a ListView's scrolling to an ObservableScrollViewCallbacks listener from the touch
 * stream rather than from scroll callbacks. The list handles each event first; then its position
 * is packed into one long and compared with the value stored at finger down and after the last
 * reported move. Moves report an estimated pixel offset, and lifting or cancelling reports the net
 * direction since the finger went down.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class ObservableListView extends ListView {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * Packed position at ACTION_DOWN; compared on up or cancel to pick the ScrollState.
     */
    private long downPosition;
    private long lastPosition;
    /**
     * Set on ACTION_DOWN and cleared after the first move that changes the position, so only that
     * move is reported as the first scroll.
     */
    private boolean firstScroll;

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Scroll position ordered by first visible row, then by how far that row is scrolled off. */
    private long position() {
        View first = getChildAt(0);
        // Puts the row index in the high 32 bits and subtracts the row's top, which is zero or
        // negative, to add the pixels scrolled off. For example, row 3 with top -40 gives (3 <<
        // 32) + 40, which is larger than any value on row 2. An empty list gives 0.
        return first == null ? 0 : ((long) getFirstVisiblePosition() << 32) - first.getTop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The list handles the event first, so position() already reflects any scroll this event
        // caused.
        boolean handled = super.dispatchTouchEvent(ev);
        if (callbacks != null) {
            long now = position();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downPosition = lastPosition = now;
                    firstScroll = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_MOVE:
                    View first = getChildAt(0);
                    // A move on an empty list, or one that leaves the position unchanged, reports
                    // nothing and keeps firstScroll set.
                    if (first != null && now != lastPosition) {
                        lastPosition = now;
                        // Estimates scrollY as if every row had the first visible row's height:
                        // row 3 with height 100 and top -40 gives 340. dragging is passed as true
                        // because this runs only for a touch move.
                        callbacks.onScrollChanged(getFirstVisiblePosition() * first.getHeight() - first.getTop(),
                                firstScroll, true);
                        firstScroll = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A larger packed value means the content moved toward later rows, so UP; a
                    // smaller one means DOWN; an equal one means STOP.
                    callbacks.onUpOrCancelMotionEvent(now > downPosition ? ScrollState.UP
                            : now < downPosition ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        return handled;
    }
}
