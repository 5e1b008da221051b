package app.core.data.forum;

import java.util.List;

/** One page of the conversation box. */
public class ConversationPage {
    public List<ConversationItem> conversations;
}
