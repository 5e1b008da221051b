/*
 * Holds one feed's identity, title, link, image link and type, together with the items parsed for
 * it. Parsers fill the feed by adding to the list that getFeedItems returns, not by replacing it.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.List;

public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    Long FeedId;
    Long ModuleId;
    String Guid, Title, Link, ImageLink;
    FeedTypeEnum FeedType;
    /**
     * Starts as an empty list, so a new feed returns a list rather than null from getFeedItems
     * before any item is added.
     */
    List<FeedItem> FeedItems = new ArrayList<FeedItem>();

    public Long getFeedId() { return FeedId; }
    public void setFeedId(Long feedId) { FeedId = feedId; }
    public Long getModuleId() { return ModuleId; }
    public String getGuid() { return Guid; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public void setImageLink(String imageLink) { ImageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return FeedType; }
    public void setFeedType(FeedTypeEnum feedType) { FeedType = feedType; }
    /** The parsed items; parsers add to this list. */
    public List<FeedItem> getFeedItems() { return FeedItems; }
}
