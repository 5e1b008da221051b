package app.feed.core.type;

/** Screens reported to appContext.screenTracker. */
public enum FeedType {
    FeedArticleView
}
