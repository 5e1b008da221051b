package com.appyet.manager;

import app.util.ErrorLogger;

/**
 * Stand-in for the analytics service: it only logs the screen name.
 */
public class Analytics {
    public void trackScreen(String screenName) {
        ErrorLogger.debug("screen " + screenName);
    }
}
