package app.feed.ui.adapter;

/**
 * Shared by the article lists of the main screen.
 */
public class AdapterHelper {
    // interim: Feed list: every job of FeedArticleListFragment
}
