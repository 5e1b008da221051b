/*
 * Wraps the private "settings" shared preferences with typed getters and setters, each with a
 * fixed key and default; the default layout alone comes from the loaded metadata. init opens the
 * preferences and runs from the constructor, so the getters work as soon as an instance exists.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;

/**
 * The reader's settings, kept in shared preferences; the layout default comes from the metadata.
 */
public class Settings {
    private final ApplicationContext appContext;
    private SharedPreferences prefs;

    public Settings(ApplicationContext appContext) {
        this.appContext = appContext;
        init();
    }

    public void init() {
        prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean isHideRead() {
        return prefs.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next isHideRead call already sees the value.
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    /** 0 is newest first, 1 oldest first, as sortarticleby_entries lists them. */
    public int getArticleSortOrder() {
        return prefs.getInt("ArticleSortOrder", 0);
    }

    public void setArticleSortOrder(int order) {
        prefs.edit().putInt("ArticleSortOrder", order).apply();
    }

    public boolean isConfirmMarkAllRead() {
        // Defaults to true, so confirmation is asked until the user turns it off.
        return prefs.getBoolean("ConfirmMarkAllRead", true);
    }

    public String getDefaultLayout() {
        // Needs appContext.metadata and its MetadataSetting to be loaded; this value is not stored
        // in the preferences.
        return appContext.metadata.MetadataSetting.DefaultLayout;
    }

    public boolean isMarkUnreadOnStar() {
        return prefs.getBoolean("MarkUnreadOnStar", false);
    }
}
