/*
 * Plain data holder for one topic, filled from a topic-list answer; fields the parsing never sets
 * keep their defaults of null, false or 0.
 */
package app.forum.model;

import java.util.Date;

/** One topic as the forum lists it. */
public class TopicInfo {
    public String forumId, topicId, title, forumTitle;
    public String authorId, authorName, authorNickname, authorLogin, avatarUrl;
    public String shortContent, lastPostId, lastPostUrl, firstPostId, iconUrl, imageUrl;
    public boolean hidden, closed, read, subscribed, isTopTopic, isAnnouncement;
    public int replyCount, viewCount, likeCount;
    public Date lastPostDate, createdDate;
}
