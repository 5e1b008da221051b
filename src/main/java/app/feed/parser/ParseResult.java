package app.feed.parser;

import com.appyet.data.Feed;

public class ParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    /** The parsed feed (title and items) on Success; the feed asked for otherwise. */
    public Feed getFeed() {
        return feed;
    }
}
