package com.appyet.manager;

import android.graphics.Color;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataSetting;
import com.google.android.material.snackbar.Snackbar;

import app.util.ColorUtils;

/**
 * The theme the metadata sets: dark or light, and the colours of the bars.
 */
public class ThemeManager {
    private final MetadataSetting setting;
    private final ThemeConfig config = new ThemeConfig();

    public ThemeManager(ApplicationContext appContext, MetadataSetting setting) {
        this.setting = setting;
        config.ActionBarBgColor = setting.ActionBarBgColor;
        config.FloatActionButtonBgColor = setting.FloatActionButtonBgColor;
    }

    public boolean isDarkTheme() {
        return setting.IsDarkTheme;
    }

    public ThemeConfig getThemeConfig() {
        return config;
    }

    /** Gives the snackbar the action bar's colour, with text that reads on it. */
    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(Color.parseColor(config.ActionBarBgColor));
        snackbar.setTextColor(ColorUtils.getForegroundColor(config.ActionBarBgColor));
        snackbar.setActionTextColor(Color.parseColor(config.FloatActionButtonBgColor));
    }
}
