package com.appyet.manager;

/**
 * The colours of the theme, as "#RRGGBB" strings.
 */
public class ThemeConfig {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
}
