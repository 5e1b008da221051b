package com.appyet.view.observablescrollview;

public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    /** UP: the content moved toward later items since the finger went down; DOWN: toward the top. */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
