/*
 * Talks to each forum module's endpoint by XML-RPC and turns the answers into model objects. Every
 * request goes through call, which builds a client for the module's url, sends the stored session
 * cookie and keeps any new one. The helpers checked, map, text and number unpack the maps and
 * arrays that come back. getForumModule lazily creates the per-module cache of config, forums and
 * login state. login and isSessionSaved act on the module last passed to loadModule.
 */
package app.forum.helper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.data.forum.ConversationItem;
import app.core.data.forum.ConversationPage;
import app.forum.model.ForumInfo;
import app.forum.model.ForumItem;
import app.forum.model.ForumModule;
import app.forum.model.TopicInfo;

/**
 * The forum client: XML-RPC over HTTP (the mobiquo methods) to the Link of each Forum module of the
 * metadata. It keeps per module a ForumModule and the session cookie the forum set at login.
 */
public class ForumHelper {

    /**
     * Outcome of a load that reports failure instead of throwing: on an exception, success stays
     * false, errorMessage holds its message and data stays null.
     */
    public static class LoadResult<T> {
        public boolean success;
        public String errorMessage;
        public T data;
    }

    /**
     * A fresh instance means failure with no message, which is what login returns when a
     * credential is missing.
     */
    public static class ActionResult {
        public boolean success;
        public String errorMessage;
    }

    private final ApplicationContext appContext;
    /**
     * One ForumModule per module id, created on first use. It is a plain map, read and written
     * only inside the synchronized getForumModule.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /**
     * Holds only the name=value part of the cookie. It is a concurrent map because call reads and
     * writes it outside getForumModule's lock.
     */
    private final Map<Long, String> cookies = new ConcurrentHashMap<>();
    /** The module of the last loadModule; login and isSessionSaved act on it. */
    private volatile long currentModuleId;

    public ForumHelper(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Builds a missing module from the metadata: url comes from Link, and config from JsonData
     * parsed by Gson. The loop does not stop at a match, so a later metadata module with the same
     * id overrides an earlier one. With no match, url and config stay null.
     */
    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            for (MetadataModule m : appContext.metadata.MetadataModules) {
                if (m.Id == moduleId) {
                    module.url = m.Link;
                    if (m.JsonData != null && m.JsonData.length() > 0) {
                        module.config = new Gson().fromJson(m.JsonData, HashMap.class);
                    }
                }
            }
            modules.put(moduleId, module);
        }
        return module;
    }

    /**
     * Linear search of the cached forum list. Returns null if the id is absent, or if the list was
     * never loaded or has been cleared.
     */
    public ForumInfo getForumInfo(long moduleId, String forumId) {
        List<ForumInfo> forums = getForumModule(moduleId).forums;
        if (forums != null) {
            for (ForumInfo forum : forums) {
                if (forum.forumId.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    public void clearForums(long moduleId) {
        getForumModule(moduleId).forums = null;
    }

    /** Topics are not cached: every list asks the forum. */
    public void clearTopics(long moduleId) {
    }

    public void clearSubscribedForums(long moduleId) {
        getForumModule(moduleId).subscribedForums = null;
    }

    public void loadModule(long moduleId) throws Exception {
        // Set before the request, so login and isSessionSaved target this module even if
        // get_config throws.
        currentModuleId = moduleId;
        // The server's answer replaces the JsonData config, so flags such as mark_read now come
        // from the server.
        getForumModule(moduleId).config = map(call(moduleId, "get_config"));
    }

    public void loadUserInfo(long moduleId) throws Exception {
        loadModule(moduleId);
        ForumModule module = getForumModule(moduleId);
        // Only fills in an empty map when none exists; a login answer already stored there is
        // kept.
        if (module.userInfo == null) {
            module.userInfo = new HashMap<>();
        }
    }

    public boolean isSessionSaved() {
        // True only when a cookie has arrived for the current module and a signIn on it has
        // succeeded. The cookie may come from any earlier response, not just the login one.
        return cookies.get(currentModuleId) != null && getForumModule(currentModuleId).loggedIn;
    }

    /** Signs in to the current module; without a stored user name or password it stays a guest. */
    public ActionResult login(String userName, String password) {
        // No request is sent: the result has success false and errorMessage null.
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            return new ActionResult();
        }
        return signIn(currentModuleId, userName, password);
    }

    public ActionResult signIn(long moduleId, String userName, String password) {
        ActionResult result = new ActionResult();
        try {
            // The name and password are sent as byte arrays, which XML-RPC encodes as base64. If
            // the answer has result false, checked throws and the module's login state stays as it
            // was.
            Map<String, Object> answer = checked(call(moduleId, "login", bytes(userName), bytes(password)));
            ForumModule module = getForumModule(moduleId);
            module.loggedIn = true;
            module.userInfo = answer;
            module.sessionInfo = answer;
            module.userName = text(answer.get("username"));
            module.userId = text(answer.get("user_id"));
            result.success = true;
        } catch (Exception ex) {
            result.errorMessage = ex.getMessage();
        }
        return result;
    }

    /** A module with no session yet gets a guest one. */
    public void loadSession(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        if (module.sessionInfo == null) {
            module.sessionInfo = new HashMap<>();
        }
    }

    public void loadForums(long moduleId) throws Exception {
        // The list is built fresh and assigned only at the end, so a failed request leaves the
        // previous forum list in place.
        List<ForumInfo> forums = new ArrayList<>();
        addForums(forums, (Object[]) call(moduleId, "get_forum"));
        getForumModule(moduleId).forums = forums;
    }

    /**
     * Flattens the tree depth first: each forum is added before its children, which point back to
     * it through parentId. For example, category A holding B and C gives A, B, C. A null child
     * array ends the recursion.
     */
    private void addForums(List<ForumInfo> forums, Object[] tree) {
        if (tree == null) {
            return;
        }
        for (Object o : tree) {
            Map<String, Object> m = map(o);
            ForumInfo forum = forum(m);
            forum.parentId = text(m.get("parent_id"));
            forum.expandable = Boolean.TRUE.equals(m.get("sub_only"));
            forum.accessible = !Boolean.TRUE.equals(m.get("is_protected"));
            forum.url = text(m.get("url"));
            forums.add(forum);
            addForums(forums, (Object[]) m.get("child"));
        }
    }

    private static ForumInfo forum(Map<String, Object> m) {
        ForumInfo forum = new ForumInfo();
        forum.forumId = text(m.get("forum_id"));
        forum.name = text(m.get("forum_name"));
        // Shared by the tree and the subscribed list. A forum is read unless new_post is exactly
        // TRUE, so a missing flag counts as read.
        forum.read = !Boolean.TRUE.equals(m.get("new_post"));
        return forum;
    }

    /** kind is "TOP" (sticky topics), "ANN" (announcements) or "" (the others). */
    public List<TopicInfo> getForumTopics(long moduleId, String forumId, int page, int pageSize, String kind) throws Exception {
        // Pages are zero-based and the end index is inclusive: page 2 with pageSize 20 asks for
        // items 40 to 59.
        return topics(call(moduleId, "get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, kind));
    }

    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(moduleId, "get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public void loadSubscribedForums(long moduleId) throws Exception {
        List<ForumInfo> forums = new ArrayList<>();
        // The forums sit under "forums" in a result map. A false result throws before the cast.
        for (Object o : (Object[]) checked(call(moduleId, "get_subscribed_forum")).get("forums")) {
            forums.add(forum(map(o)));
        }
        getForumModule(moduleId).subscribedForums = forums;
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        return getForumModule(moduleId).subscribedForums;
    }

    /** A null user name or id means the signed-in user. */
    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        ForumModule module = getForumModule(moduleId);
        // A missing name or id falls back to the signed-in user's own. If that is missing too, an
        // empty byte array or an empty string is sent.
        return topics(call(moduleId, "get_participated_topic", bytes(userName != null ? userName : module.userName),
                page * pageSize, page * pageSize + pageSize - 1, "", orEmpty(userId != null ? userId : module.userId)));
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(moduleId, "get_unread_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<TopicInfo> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(moduleId, "get_latest_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public LoadResult<List<TopicInfo>> getStartedByTopics(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "get_user_topic", userName, userId);
    }

    public LoadResult<List<TopicInfo>> getRepliedByTopics(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "get_user_reply_post", userName, userId);
    }

    /**
     * Shared by the started-by and replied-by lists. It makes one unpaged request, and any error,
     * including a parse failure, is stored in the result instead of thrown.
     */
    private LoadResult<List<TopicInfo>> userTopics(long moduleId, String method, String userName, String userId) {
        ForumModule module = getForumModule(moduleId);
        LoadResult<List<TopicInfo>> result = new LoadResult<>();
        try {
            result.data = topics(call(moduleId, method, bytes(userName != null ? userName : module.userName),
                    orEmpty(userId != null ? userId : module.userId)));
            result.success = true;
        } catch (Exception ex) {
            result.errorMessage = ex.getMessage();
        }
        return result;
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(call(moduleId, "search_topic", bytes(query), page * pageSize, page * pageSize + pageSize - 1));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) {
        return action(moduleId, "subscribe_topic", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) {
        return action(moduleId, "unsubscribe_topic", topicId);
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String text) {
        return action(moduleId, "new_topic", forumId, bytes(subject), bytes(text));
    }

    public ActionResult newConversation(long moduleId, List<String> userNames, String subject, String text) {
        // Each recipient name becomes its own UTF-8 byte array inside one array parameter.
        Object[] names = new Object[userNames.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = bytes(userNames.get(i));
        }
        return action(moduleId, "new_conversation", names, bytes(subject), bytes(text));
    }

    /**
     * Any failure, whether from the network or a false result, becomes errorMessage. success is
     * set only after checked passes.
     */
    private ActionResult action(long moduleId, String method, Object... params) {
        ActionResult result = new ActionResult();
        try {
            checked(call(moduleId, method, params));
            result.success = true;
        } catch (Exception ex) {
            result.errorMessage = ex.getMessage();
        }
        return result;
    }

    /** Signs in with the stored user name and password first when the module has no session yet. */
    public LoadResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        LoadResult<ConversationPage> result = new LoadResult<>();
        try {
            ForumModule module = getForumModule(moduleId);
            String userName = appContext.credentialStore.getUserName(module);
            // Stored credentials are tried only while the module has no session. The signIn result
            // is ignored, and loadSession then sets up a guest session, so after a failed sign-in
            // later calls do not try again.
            if (module.sessionInfo == null && userName != null) {
                signIn(moduleId, userName, appContext.credentialStore.getPassword(module));
            }
            loadSession(moduleId);
            Map<String, Object> answer = checked(call(moduleId, "get_conversations", page * pageSize, page * pageSize + pageSize - 1));
            ConversationPage data = new ConversationPage();
            data.conversations = new ArrayList<>();
            // conv_id, conv_subject and last_user_id become id, title and author. The time arrives
            // as a Date in the answer, and participants are kept as an untouched map.
            for (Object o : (Object[]) answer.get("list")) {
                Map<String, Object> m = map(o);
                ConversationItem item = new ConversationItem();
                item.id = text(m.get("conv_id"));
                item.title = text(m.get("conv_subject"));
                item.author = text(m.get("last_user_id"));
                item.date = (Date) m.get("last_conv_time");
                item.participants = map(m.get("participants"));
                data.conversations.add(item);
            }
            result.data = data;
            result.success = true;
        } catch (Exception ex) {
            result.errorMessage = ex.getMessage();
        }
        return result;
    }

    /** The topic's address on the forum (its base is the endpoint's folder). */
    public static String buildShareText(ForumModule module, String topicId, String title, String forumId, boolean announcement) {
        return base(module) + (announcement ? "viewtopic.php?t=" + topicId : "viewtopic.php?f=" + forumId + "&t=" + topicId);
    }

    /** The address buildShareText gives the topic; the selected item tells whether it is an announcement. */
    public String getTopicUrl(long moduleId, String forumId, String topicId) {
        ForumItem selected = appContext.forumState.selectedItem;
        // A topic counts as an announcement only when it is the row last opened and that row is
        // flagged; any other topic gets the forum-and-topic form.
        boolean announcement = selected != null && topicId.equals(selected.topicId) && selected.announcement;
        return buildShareText(getForumModule(moduleId), topicId, null, forumId, announcement);
    }

    public String getConversationUrl(long moduleId, String conversationId) {
        return base(getForumModule(moduleId)) + "ucp.php?i=pm&mode=view&p=" + conversationId;
    }

    private static String base(ForumModule module) {
        // Keeps everything up to and including the last slash. A url with no slash gives an empty
        // base.
        return module.url.substring(0, module.url.lastIndexOf('/') + 1);
    }

    private List<TopicInfo> topics(Object answer) throws Exception {
        // Some methods answer with a bare array of topics. Others answer with a map whose result
        // flag is checked and whose list sits under "topics".
        Object[] list = answer instanceof Object[] ? (Object[]) answer : (Object[]) checked(answer).get("topics");
        List<TopicInfo> topics = new ArrayList<>();
        for (Object o : list) {
            // Missing fields stay null, 0 or false, except read, which is true unless new_post is
            // TRUE.
            Map<String, Object> m = map(o);
            TopicInfo t = new TopicInfo();
            t.forumId = text(m.get("forum_id"));
            t.forumTitle = text(m.get("forum_name"));
            t.topicId = text(m.get("topic_id"));
            t.title = text(m.get("topic_title"));
            t.authorId = text(m.get("topic_author_id"));
            t.authorName = text(m.get("topic_author_name"));
            t.avatarUrl = text(m.get("icon_url"));
            t.shortContent = text(m.get("short_content"));
            t.lastPostDate = (Date) m.get("last_reply_time");
            t.createdDate = (Date) m.get("timestamp");
            t.replyCount = number(m.get("reply_number"));
            t.viewCount = number(m.get("view_number"));
            t.likeCount = number(m.get("like_count"));
            t.closed = Boolean.TRUE.equals(m.get("is_closed"));
            t.hidden = Boolean.TRUE.equals(m.get("is_deleted"));
            t.subscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
            t.read = !Boolean.TRUE.equals(m.get("new_post"));
            topics.add(t);
        }
        return topics;
    }

    private static Map<String, Object> checked(Object answer) throws Exception {
        // Only an explicit false result throws, so a map without a result key passes. The
        // exception message is result_text, or null when that is missing.
        Map<String, Object> m = map(answer);
        if (Boolean.FALSE.equals(m.get("result"))) {
            throw new Exception(text(m.get("result_text")));
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    private static int number(Object o) {
        return o instanceof Integer ? (Integer) o : 0;
    }

    private static String text(Object o) {
        // Byte arrays, the form base64 values arrive in, are decoded as UTF-8; any other value
        // uses toString.
        return o == null ? null : o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o.toString();
    }

    private static byte[] bytes(String s) {
        return orEmpty(s).getBytes(StandardCharsets.UTF_8);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** One request to the module's endpoint, carrying and keeping the forum's session cookie. */
    private Object call(final long moduleId, String method, Object... params) throws XmlRpcException, java.net.MalformedURLException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(getForumModule(moduleId).url));
        final XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        client.setTransportFactory(() -> new XmlRpcSunHttpTransport(client) {
            @Override
            protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
                super.initHttpHeaders(request);
                String cookie = cookies.get(moduleId);
                if (cookie != null) {
                    setRequestHeader("Cookie", cookie);
                }
            }

            @Override
            protected InputStream getInputStream() throws XmlRpcException {
                // The parent opens the response first, so the headers can be read here. Only the
                // text before the first semicolon is kept, dropping attributes such as the path,
                // and it replaces the module's previous cookie.
                InputStream in = super.getInputStream();
                String cookie = getURLConnection().getHeaderField("Set-Cookie");
                if (cookie != null) {
                    cookies.put(moduleId, cookie.split(";")[0]);
                }
                return in;
            }
        });
        return client.execute(method, params);
    }
}
