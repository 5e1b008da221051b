package app.forum.model;

import java.util.List;
import java.util.Map;

/** What the client keeps of one forum module: its address, config, tree and session. */
public class ForumModule {
    public long moduleId;
    /** The XML-RPC endpoint (the metadata module's Link). */
    public String url;
    /** get_config, or the module's JsonData until that is loaded. */
    public Map<String, Object> config;
    public List<ForumInfo> forums;
    public List<ForumInfo> subscribedForums;
    public Map<String, Object> userInfo;
    /** The login answer when signed in, an empty map for a guest session, null before any. */
    public Map<String, Object> sessionInfo;
    public String userName, userId;
    public boolean loggedIn;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** The forum keeps read state ("mark_read"): rows not read, or not open to the user, are dimmed. */
    public boolean isDimmed() {
        return flag("mark_read");
    }

    /** Guests may search ("guest_search"). */
    public boolean canSearch() {
        return flag("guest_search");
    }

    private boolean flag(String key) {
        return config != null && "1".equals(String.valueOf(config.get(key)));
    }
}
