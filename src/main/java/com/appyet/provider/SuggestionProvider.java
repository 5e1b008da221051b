package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** Saved search queries, offered back as suggestions (FAL's onQueryTextSubmit saves them). */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.roznama.records.suggestion.provider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
