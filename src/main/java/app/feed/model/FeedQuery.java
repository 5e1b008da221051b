package app.feed.model;

import java.util.List;

/** A FeedGroup module's JsonData: the ids of the feeds in the group. */
public class FeedQuery {
    public List<Long> Items;
}
