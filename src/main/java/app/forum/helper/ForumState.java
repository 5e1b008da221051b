package app.forum.helper;

import app.core.data.forum.ConversationItem;
import app.forum.model.ForumItem;

/** The conversation and topic row last opened. */
public class ForumState {
    public ConversationItem selectedConversation;
    public ForumItem selectedItem;
}
