package app.core.data.forum;

import java.util.Date;
import java.util.Map;

/** One private conversation of the inbox. */
public class ConversationItem {
    public String id, title;
    /** User id of the last poster, a key of participants. */
    public String author;
    public Date date;
    /** User id -> struct with "username" (byte[]) and "icon_url" (String), as XML-RPC gives it. */
    public Map<String, Object> participants;
}
