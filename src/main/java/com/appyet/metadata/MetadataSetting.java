/*
 * App-wide switches, search mode, theme colours and default layout, read by Settings, ThemeManager
 * and UiSettings.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowDelete, IsAllowPodcastDownload, IsAllowHideRead, IsAllowSwitchLayout, IsPlaceholdersDisabled;
    public int SearchMode;
    public boolean IsDarkTheme;
    public String ActionBarBgColor, FloatActionButtonBgColor;
    public String DefaultLayout;
}
