/*
 * Kinds of article list; a Download list reloads whenever its tab resumes.
 */
package app.feed.core.type;

public enum DisplayType {
    Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All
}
