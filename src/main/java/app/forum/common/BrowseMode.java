package app.forum.common;

/** What a topic list shows; passed to ForumTopicFragment as ARG_DISPLAY_MODE. */
public enum BrowseMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
