package app.forum.model;

/** One row of a topic list: a forum (subscribed forums) or a topic. */
public class ForumItem extends TopicInfo {
    /** The ordinals are the list's view types: Forum 0, Topic 1. */
    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumName;
    public boolean sticky, announcement;
}
