package com.appyet.manager;

import app.feed.core.type.FeedType;

/**
 * Remembers which kind of screen is showing.
 */
public class ScreenTracker {
    public FeedType currentScreen;

    public void setScreen(FeedType screen) {
        currentScreen = screen;
    }
}
