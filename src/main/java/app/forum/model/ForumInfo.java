package app.forum.model;

/** One forum of a module's tree (get_forum), or a subscribed forum. */
public class ForumInfo {
    public String forumId;
    /** "-1" at the top level. */
    public String parentId;
    public String name;
    /** A category: it holds forums, no topics of its own. */
    public boolean expandable;
    public boolean accessible = true;
    /** Set for a link forum: its address. */
    public String url;
    public boolean read = true;
}
