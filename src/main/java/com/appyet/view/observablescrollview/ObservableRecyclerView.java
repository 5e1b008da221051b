/*
 * Reports RecyclerView scrolling to an ObservableScrollViewCallbacks listener by summing the dy
 * values from onScrolled into scrollY. Touch events only mark the drag, reset firstScroll and
 * record scrollY at finger down, so that scrollY at finger up gives the direction. Scrolls outside
 * a touch, such as flings after lift or scrolls made from code, are reported with dragging false.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * Total of every dy seen since construction; this class never resets it.
     */
    private int scrollY;
    private int downScrollY;
    private boolean dragging;
    private boolean firstScroll;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
        // A call with dy 0 is not reported and leaves firstScroll set.
        if (callbacks != null && dy != 0) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            firstScroll = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch makes the next reported scroll the first one of this gesture.
                    dragging = firstScroll = true;
                    downScrollY = scrollY;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cleared on lift, so scrolling that continues after the finger is up is
                    // reported as not dragging and not first.
                    dragging = firstScroll = false;
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        // The callbacks run before the view handles the event, so downScrollY is taken before this
        // touch scrolls anything.
        return super.dispatchTouchEvent(ev);
    }
}
