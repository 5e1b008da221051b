package com.appyet.manager;

import com.appyet.metadata.MetadataSetting;

/**
 * Interface settings from the metadata.
 */
public class UiSettings {
    private final MetadataSetting setting;

    public UiSettings(MetadataSetting setting) {
        this.setting = setting;
    }

    /** 1 shows the search menu item, 2 the app bar search field. */
    public int getSearchMode() {
        return setting.SearchMode;
    }
}
