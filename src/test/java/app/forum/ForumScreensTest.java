/*
 * Drives the app's forum screens under Robolectric against a local stub HTTP server, which Stubs
 * starts for each test and the forum module's URL is repointed to. Tests open MainActivity, pick a
 * tab, then walk the browse, topic-list and conversation fragments by clicking list rows. They
 * poll with waitFor until background loads land, then read results from adapters, started intents
 * and toasts. The server process, its base URL, the application and the current activity
 * controller are shared between setUp, helpers and tests, and open must run before any helper that
 * touches main. Failures are simulated by pointing the module at an unused port, or at a socket
 * that accepts a request and then hangs up.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.roznama.records.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.forum.browse.ConversationBoxFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;
import app.forum.model.ForumInfo;
import app.forum.model.ForumItem;
import app.forum.model.ForumModule;
import app.forum.model.TopicInfo;
import app.helper.AsyncLoadTask;
import testsupport.Stubs;

/** The forum screens (issues 6 and 7) as the app joins them, against stubs/forum_server.py. */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
    /**
     * One module id serves the forum helper lookups, the credential store and the expected extras,
     * so every step addresses the same module.
     */
    private static final long FORUM = 8;
    private Process server;
    /**
     * Ends with a slash, so expected page URLs such as "viewtopic.php?t=101" are appended
     * directly.
     */
    private String base;
    private ApplicationContext app;
    /**
     * Kept so a test can drive the activity's lifecycle through to destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The port is picked first because the same number is needed both to start the server and
        // to build base.
        int port = Stubs.freePort();
        server = Stubs.start("forum_server.py", port);
        base = "http://127.0.0.1:" + port + "/";
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Rewritten after the application exists and before any screen opens, so every forum
        // request in the test reaches the stub server.
        app.forumHelper.getForumModule(FORUM).url = base + "mobiquo.php";
    }

    @After
    public void tearDown() {
        // Stopping here lets the next test's setUp start its own server on a new port.
        Stubs.stop(server);
    }

    /** Points the forum at a port where nothing listens, or back at the stand-in. */
    private void serverDown(boolean down) throws Exception {
        // The server process keeps running while requests go elsewhere, so passing false makes the
        // forum reachable again at once.
        app.forumHelper.getForumModule(FORUM).url = (down ? "http://127.0.0.1:" + Stubs.freePort() + "/" : base) + "mobiquo.php";
    }

    private void signedIn(String password) {
        // Tests call this before opening a screen, so the screens start with these credentials
        // already stored for FORUM.
        app.credentialStore.setCredentials(FORUM, "alice", password);
    }

    /** Stubs.waitFor, where a fragment or row not there yet counts as not done. */
    private void waitFor(Callable<Boolean> done) {
        // A NullPointerException or IndexOutOfBoundsException, thrown while a fragment is not
        // resumed or an adapter is still empty, means poll again. Any other exception becomes an
        // AssertionError, so the test fails at once instead of waiting out the 30000 ms limit.
        Stubs.waitFor(() -> {
            try {
                return done.call();
            } catch (NullPointerException | IndexOutOfBoundsException notYet) {
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 30000);
    }

    private void open(String tab) {
        // setup() runs create, start and resume, so the tabs exist before select picks one.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        select(tab);
    }

    private void select(String tab) {
        Stubs.selectTab(main, tab);
    }

    /** The resumed fragment of that type, the deepest one. */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // A depth-first walk that skips fragments which are not resumed, and their children with
        // them, so screens left on the back stack never match.
        T found = null;
        for (Fragment f : fm.getFragments()) {
            if (f.isResumed()) {
                // A later resumed match at the same level overwrites an earlier one, and a match
                // inside a child manager overrides its parent, so a nested browse screen wins over
                // the one holding it.
                found = type.isInstance(f) ? type.cast(f) : found;
                T child = find(f.getChildFragmentManager(), type);
                found = child != null ? child : found;
            }
        }
        return found;
    }

    private <T extends Fragment> T shown(Class<T> type) {
        return find(main.getSupportFragmentManager(), type);
    }

    private ForumBrowseFragment browse(String names) throws Exception {
        // names returns null until the adapter is set, so the wait only ends once the list is
        // bound and shows exactly these names in order. The fragment is then looked up again
        // rather than kept from the lambda.
        waitFor(() -> names.equals(names(shown(ForumBrowseFragment.class))));
        return shown(ForumBrowseFragment.class);
    }

    private static String names(ForumBrowseFragment f) {
        List<String> names = new ArrayList<>();
        for (ForumInfo forum : f.topics) {
            names.add(forum.name);
        }
        // Even when topics is already filled, an unset adapter yields null, so callers wait for
        // the view as well as the data.
        return f.listView.getAdapter() == null ? null : String.join(",", names);
    }

    private void click(ForumBrowseFragment f, int row) {
        // List positions run one ahead of topics indexes, so row 0 clicks position 1. Idling the
        // main looper runs the posted work that resumes the next screen before the caller looks
        // for it.
        f.listView.performItemClick(null, row + 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ForumTopicFragment topics() {
        return shown(ForumTopicFragment.class);
    }

    private static List<ForumItem> rows(ForumTopicFragment f) {
        List<ForumItem> rows = new ArrayList<>();
        ListAdapter adapter = f.getListView().getAdapter();
        // Entries that are not ForumItem are skipped, so indexes into the result can differ from
        // list positions.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ForumItem) {
                rows.add((ForumItem) adapter.getItem(i));
            }
        }
        return rows;
    }

    private static String titles(List<ForumItem> rows) {
        List<String> titles = new ArrayList<>();
        for (ForumItem row : rows) {
            // Forum rows carry their text in forumName and topic rows in title. The Subscribed tab
            // mixes both kinds, giving "Off Topic,Help Desk,Cats or dogs,...".
            titles.add(row.type == ForumItem.ItemType.Forum ? row.forumName : row.title);
        }
        return String.join(",", titles);
    }

    private static void scrollToEnd(AbsListView list) {
        int total = list.getAdapter().getCount();
        // Calls the registered scroll listener directly with the window at the very end. With 22
        // entries it reports first visible 21, visible count 1 and total 22.
        shadowOf(list).getOnScrollListener().onScroll(list, total - 1, 1, total);
    }

    private static MenuItem contextItem(int id, int listPosition) {
        // The anonymous item returns this info from getMenuInfo, as a long press on the row at
        // listPosition would.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, listPosition, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private String nextOpened() {
        // Pops the next activity the application started and returns its data URL.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    /** Community > General Discussion, whose topic list shows Welcome (ANN), Posting (TOP), 104, 103. */
    private ForumTopicFragment generalDiscussion() throws Exception {
        // Each click is followed by browse, which waits for the next level before the next click.
        // The third level repeats "General Discussion,Off Topic", and its row 0 opens the topic
        // list, which is ready once it holds 4 topics.
        open("Forum");
        click(browse("Community,Support"), 0);
        click(browse("General Discussion,Staff Lounge"), 0);
        click(browse("General Discussion,Off Topic"), 0);
        waitFor(() -> rows(topics()).size() == 4);
        return topics();
    }

    private void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void browseNestedForumsOpenLinkForumAndGoBack() throws Exception {
        open("Forum");
        click(browse("Community,Support"), 0);
        click(browse("General Discussion,Staff Lounge"), 0);
        // Row 1 of the innermost level is Off Topic, whose only topic is "Cats or dogs".
        click(browse("General Discussion,Off Topic"), 1);
        waitFor(() -> titles(rows(topics())).equals("Cats or dogs"));
        // Each back press pops one level: one returns to the list just left, and two more return
        // to the root.
        main.onBackPressed();
        browse("General Discussion,Off Topic");
        main.onBackPressed();
        main.onBackPressed();
        click(browse("Community,Support"), 1);
        // Row 1 under Support is a link forum, so the click starts an activity for base +
        // "rules.html" instead of pushing another list.
        click(browse("Help Desk,Forum Rules"), 1);
        assertEquals(base + "rules.html", nextOpened());
    }

    @Test
    public void refreshTheTreeFromTheMenuAndByPulling() throws Exception {
        open("Forum");
        ForumBrowseFragment f = browse("Community,Support");
        // The old adapter is captured so the wait can tell that a refresh bound a new one; forums
        // being non-null shows the tree was loaded again.
        Object first = f.adapter;
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> f.adapter != first && f.forum.forums != null);
        Object second = f.adapter;
        f.onRefresh();
        waitFor(() -> f.adapter != second && f.forum.forums != null);
        assertEquals("Community,Support", names(f));

        // A refresh that fails once the screen is gone is dropped: the forum answers only then, by hanging up.
        ServerSocket silent = new ServerSocket(0);
        // Bounds accept so the test fails after 30 s if the refresh never connects.
        silent.setSoTimeout(30000);
        app.forumHelper.getForumModule(FORUM).url = "http://127.0.0.1:" + silent.getLocalPort() + "/mobiquo.php";
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // Returns once the refresh request has connected. Destroying the activity before closing
        // the request makes the failure arrive only after the screen is gone.
        Socket request = silent.accept();
        controller.pause().stop().destroy();
        request.close();
        silent.close();
        // The test ends once the task reaches FINISHED on that late failure.
        waitFor(() -> f.loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED);
    }

    @Test
    public void forumTopicsPageToTheEndWithAnnouncementsAndTopTopicsFirst() throws Exception {
        open("Forum");
        click(browse("Community,Support"), 1);
        click(browse("Help Desk,Forum Rules"), 0);
        // The first page holds 22 topics: the announcement, then the sticky topic, then regular
        // topics from the newest down.
        waitFor(() -> rows(topics()).size() == 22);
        ForumTopicFragment f = topics();
        List<ForumItem> rows = rows(f);
        assertTrue(rows.get(0).announcement && rows.get(1).sticky);
        assertEquals("Maintenance on Sunday,Read this before asking,Help request 45", titles(rows.subList(0, 3)));
        f.getListView().performItemClick(null, f.getListView().getCount() - 1, 0);
        serverDown(true);
        // With the server unreachable, the page load fails. Loading must end and the list must
        // stay visible rather than be replaced.
        scrollToEnd(f.getListView());
        waitFor(() -> !f.getLoading());
        assertEquals(View.VISIBLE, f.getListView().getVisibility());
        serverDown(false);
        scrollToEnd(f.getListView());
        // Pages grow 22 to 42 to 47. The last page brings the oldest topic, "Help request 1", and
        // leaves no footer.
        waitFor(() -> rows(f).size() == 42);
        scrollToEnd(f.getListView());
        waitFor(() -> rows(f).size() == 47);
        assertEquals("Help request 1", rows(f).get(46).title);
        assertEquals(0, f.getListView().getFooterViewsCount());
        // A refresh drops back to the first 22, and paging again reaches 42, so the page count was
        // reset too.
        f.onRefresh();
        waitFor(() -> rows(f).size() == 22);
        scrollToEnd(f.getListView());
        waitFor(() -> rows(f).size() == 42);
    }

    @Test
    public void topicTabsWhenSignedIn() throws Exception {
        signedIn("alice-pass");
        open("Subscribed");
        waitFor(() -> titles(rows(topics())).equals("Off Topic,Help Desk,Cats or dogs,Favourite records of the year"));
        String recent = "Cats or dogs,Turntable care tips,Favourite records of the year,";
        // Expected leading titles for each tab; recent holds the three topics that begin three of
        // the tabs.
        String[][] firsts = {{"Unread", recent + "Help request 45"}, {"Timeline", recent + "Posting guidelines"},
                {"Participated", recent + "Staff schedule"},
                {"StartedBy", "Turntable care tips,Staff schedule,Posting guidelines,Welcome to the forum"},
                {"RepliedBy", "Cats or dogs,Favourite records of the year"}};
        for (String[] tab : firsts) {
            select(tab[0]);
            // startsWith is used because most tabs hold more topics than the prefix names.
            waitFor(() -> titles(rows(topics())).startsWith(tab[1]));
        }
        // RepliedBy is the last tab selected, and its whole list equals its prefix, so it holds
        // exactly these two topics.
        assertEquals("Cats or dogs,Favourite records of the year", titles(rows(topics())));
    }

    @Test
    public void topicTabsShowTheErrorWhenSignedOut() throws Exception {
        // Clears earlier toasts so that one cannot satisfy the wait below.
        ShadowToast.reset();
        open("StartedBy");
        // Signed out, StartedBy shows the server's own message while Subscribed shows the standard
        // error. Either way the empty view is shown.
        waitFor(() -> ShadowToast.showedToast("You must be logged in to do that."));
        assertEquals(View.VISIBLE, topics().getEmptyView().getVisibility());
        ShadowToast.reset();
        select("Subscribed");
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.standard_error_message)));
        assertEquals(View.VISIBLE, topics().getEmptyView().getVisibility());
    }

    @Test
    public void openATopicAndAnAnnouncement() throws Exception {
        ForumTopicFragment f = generalDiscussion();
        // Position 4 is the fourth topic, 103. The click records it as the selected item and opens
        // its page, including its forum id f=11.
        f.getListView().performItemClick(null, 4, 0);
        assertEquals("103", app.forumState.selectedItem.topicId);
        assertEquals(base + "viewtopic.php?f=11&t=103", nextOpened());
        // Position 1 is the announcement 101, whose URL carries no forum id.
        f.getListView().performItemClick(null, 1, 0);
        assertEquals(base + "viewtopic.php?t=101", nextOpened());
    }

    @Test
    public void shareATopicFromItsContextMenuRow() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        // The menu header for position 4 is that topic's title.
        generalDiscussion().onCreateContextMenu(menu, topics().getListView(), contextItem(R.id.menu_share, 4).getMenuInfo());
        assertEquals("Favourite records of the year", menu.getHeaderTitle());
        topics().onContextItemSelected(contextItem(R.id.menu_share, 4));
        // Sharing starts a chooser, and the actual send intent travels inside it as EXTRA_INTENT.
        // Its text is the title, a blank line, then the topic URL.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Favourite records of the year\n\n" + base + "viewtopic.php?f=11&t=103",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void subscribeAndUnsubscribeATopic() throws Exception {
        signedIn("alice-pass");
        ForumTopicFragment f = generalDiscussion();
        // Position 2 is topic 102, which sits at index 1 of rows. A second toggle on the same row
        // unsubscribes it.
        f.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, 2));
        waitFor(() -> subscribed().contains("102"));
        assertTrue(rows(f).get(1).subscribed);
        f.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, 2));
        waitFor(() -> !subscribed().contains("102"));
    }

    private List<String> subscribed() throws Exception {
        List<String> ids = new ArrayList<>();
        // Asks the server through the helper instead of reading the screen, so the check sees what
        // the server stored.
        for (TopicInfo topic : app.forumHelper.getSubscribedTopics(FORUM, 0, 20)) {
            ids.add(topic.topicId);
        }
        return ids;
    }

    private ConversationBoxFragment box(int count) throws Exception {
        // Waits for the shown conversation box to hold exactly count entries.
        waitFor(() -> shown(ConversationBoxFragment.class).adapter.getCount() == count);
        return shown(ConversationBoxFragment.class);
    }

    @Test
    public void conversationBoxPagesRefreshesAndOpensAConversation() throws Exception {
        signedIn("alice-pass");
        open(app.getString(R.string.conversations));
        ConversationBoxFragment box = box(20);
        assertEquals("Record fair meet-up", box.adapter.getItem(0).title);
        // Position 21 is one past the 20 loaded conversations.
        box.listView.performItemClick(null, 21, 0);
        serverDown(true);
        scrollToEnd(box.listView);
        // With the server unreachable, the page load ends and the list stays visible.
        waitFor(() -> box.loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED);
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        serverDown(false);
        scrollToEnd(box.listView);
        // The next page brings the total to 23 and removes the footer.
        box(23);
        assertEquals(0, box.listView.getFooterViewsCount());
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // Refresh resets page to 0 and reloads the first 20; paging again reaches 23.
        waitFor(() -> box.page == 0 && box.adapter.getCount() == 20);
        scrollToEnd(box.listView);
        box(23);
        // Position 1 is the newest conversation, which opens its message page with p=501.
        box.listView.performItemClick(null, 1, 0);
        assertEquals(base + "ucp.php?i=pm&mode=view&p=501", nextOpened());
    }

    @Test
    public void newTopicAndNewConversationGoToSignInWhenSignedOut() throws Exception {
        // Signed out, both the topic list's floating button and the new-conversation menu item
        // start the sign-in activity.
        generalDiscussion().getView().findViewById(R.id.float_action_button).performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        select(app.getString(R.string.conversations));
        shown(ConversationBoxFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rootForumIsTheParentOfTheTopForumsWhenNoneHasParentMinusOne() throws Exception {
        ForumModule module = app.forumHelper.getForumModule(FORUM);
        // Set on the module before open, so the root screen is built from this list. Forums 1 and
        // 3 share parent "0" and no forum has parent "-1", so the root takes id "0" and lists
        // Lobby and Games, with Chat one level down.
        module.forums = new ArrayList<>();
        String[][] tree = {{"1", "0", "Lobby"}, {"2", "1", "Chat"}, {"3", "0", "Games"}};
        for (String[] t : tree) {
            ForumInfo forum = new ForumInfo();
            forum.forumId = t[0];
            forum.parentId = t[1];
            forum.name = t[2];
            module.forums.add(forum);
        }
        open("Forum");
        assertEquals("0", browse("Lobby,Games").forumId);
    }

    private int color(int res) {
        // Resolves a colour resource to its ARGB value, for comparison with getCurrentTextColor.
        return app.getResources().getColor(res);
    }

    @Test
    public void rowsAreDimmedWhenNotOpenToTheUserOrNotRead() throws Exception {
        signedIn("alice-pass");
        ForumTopicFragment topics = generalDiscussion();
        // The expected colours follow whichever theme is current.
        int title = color(app.themeManager.isDarkTheme() ? R.color.theme_dark_title : R.color.theme_light_title);
        int dim = color(app.themeManager.isDarkTheme() ? R.color.theme_dark_footer : R.color.theme_light_footer);
        ListAdapter rows = topics.getListView().getAdapter();
        // Position 1, the announcement, uses the title colour, while position 3, topic 104, is
        // dimmed.
        assertEquals(title, ((TextView) rows.getView(1, null, null).findViewById(R.id.topictitle)).getCurrentTextColor());
        assertEquals(dim, ((TextView) rows.getView(3, null, null).findViewById(R.id.topictitle)).getCurrentTextColor());
        // Two back presses return to the second level, where Staff Lounge at row 1 is dimmed and
        // General Discussion is not.
        main.onBackPressed();
        main.onBackPressed();
        ForumBrowseFragment f = browse("General Discussion,Staff Lounge");
        assertEquals(title, ((TextView) f.adapter.getView(0, null, null).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(dim, ((TextView) f.adapter.getView(1, null, null).findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void aWrongStoredPasswordLeavesTheUserSignedOut() throws Exception {
        signedIn("wrong");
        open("Subscribed");
        // A rejected stored password gives the standard error, and the module stays signed out.
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.standard_error_message)));
        assertFalse(app.forumHelper.getForumModule(FORUM).isLoggedIn());
    }

    @Test
    public void signInRefusesEmptyFieldsShowsAWrongPasswordAndKeepsAGoodOne() throws Exception {
        // ARG_MODULE_ID tells the sign-in screen which module's credentials to check and store.
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", FORUM);
        Activity a = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        TextView error = a.findViewById(R.id.forum_error);
        // Empty fields are refused before any request, so the message is there right after the
        // click.
        a.findViewById(R.id.forum_submit).performClick();
        assertEquals(app.getString(R.string.forum_fill_in_all), error.getText().toString());
        fill(a, R.id.forum_user_name, "alice");
        fill(a, R.id.forum_password, "nope");
        a.findViewById(R.id.forum_submit).performClick();
        // The server's rejection text is shown, and the screen stays open for another try.
        waitFor(() -> error.getText().toString().equals("Incorrect user name or password."));
        assertFalse(a.isFinishing());
        fill(a, R.id.forum_password, "alice-pass");
        a.findViewById(R.id.forum_submit).performClick();
        // A good password finishes the activity, signs the module in and stores the password.
        waitFor(a::isFinishing);
        ForumModule module = app.forumHelper.getForumModule(FORUM);
        assertTrue(module.isLoggedIn());
        assertEquals("alice-pass", app.credentialStore.getPassword(module));
    }

    /** Fills and sends the form the intent opens, then hands its result back to the main screen. */
    private void submit(Intent intent, Class<? extends FragmentActivity> type, String... fields) throws Exception {
        FragmentActivity a = Robolectric.buildActivity(type, intent).setup().get();
        // The topic form has subject and text; the conversation form puts recipients first, so
        // fields must follow the same order.
        int[] ids = type == ForumNewTopicActivity.class ? new int[] {R.id.forum_subject, R.id.forum_text}
                : new int[] {R.id.forum_recipients, R.id.forum_subject, R.id.forum_text};
        for (int i = 0; i < ids.length; i++) {
            fill(a, ids[i], fields[i]);
        }
        a.findViewById(R.id.forum_submit).performClick();
        waitFor(a::isFinishing);
        ShadowActivity shadow = shadowOf(a);
        // The built activity is not linked to main, so its result code is handed back by hand with
        // the original intent, as if it had just returned.
        shadowOf(main).receiveResult(intent, shadow.getResultCode(), null);
    }

    @Test
    public void postANewTopicAndSeeItAtTheTop() throws Exception {
        signedIn("alice-pass");
        open("Forum");
        click(browse("Community,Support"), 0);
        click(browse("General Discussion,Staff Lounge"), 0);
        click(browse("General Discussion,Off Topic"), 1);
        // Off Topic holds one topic before the post.
        waitFor(() -> rows(topics()).size() == 1);
        shadowOf(main).clickMenuItem(R.id.menu_new_thread);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The new-topic intent carries the open forum's id, "12".
        assertEquals("12", intent.getStringExtra("ARG_FORUM_ID"));
        assertNull(shadowOf(main).getNextStartedActivityForResult()); // the other tabs' lists start none
        submit(intent, ForumNewTopicActivity.class, "Record swap this weekend", "Bring your doubles.");
        waitFor(() -> titles(rows(topics())).equals("Record swap this weekend,Cats or dogs"));
    }

    @Test
    public void startAConversationAndSeeItInTheBox() throws Exception {
        signedIn("alice-pass");
        open(app.getString(R.string.conversations));
        ConversationBoxFragment box = box(20);
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The first attempt names an unknown recipient and gets the server's error. A second
        // activity built from the same intent then sends the good values.
        Activity wrong = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
        fill(wrong, R.id.forum_recipients, "nobody");
        fill(wrong, R.id.forum_subject, "Hi");
        fill(wrong, R.id.forum_text, "Hello");
        wrong.findViewById(R.id.forum_submit).performClick();
        waitFor(() -> ((TextView) wrong.findViewById(R.id.forum_error)).getText().toString().equals("Unknown recipient."));
        submit(intent, ForumNewConversationActivity.class, "bob", "Swap meet", "See you there.");
        // The new conversation appears first in the box.
        waitFor(() -> box.adapter.getItem(0).title.equals("Swap meet"));
    }

    @Test
    public void searchAForumAndOpenAFoundTopic() throws Exception {
        open("Forum");
        // Submitting a query from the browse screen starts the search activity, which is built
        // here from that started intent.
        browse("Community,Support").onQueryTextSubmit("stylus");
        Intent intent = shadowOf(app).getNextStartedActivity();
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        // The search screen hosts its own topic list, so find walks the search activity's manager
        // instead of main's.
        waitFor(() -> titles(rows(find(search.getSupportFragmentManager(), ForumTopicFragment.class)))
                .equals("Turntable care tips"));
        // Position 1 is the only result, topic 104, in forum 11.
        find(search.getSupportFragmentManager(), ForumTopicFragment.class).getListView().performItemClick(null, 1, 0);
        assertEquals(base + "viewtopic.php?f=11&t=104", nextOpened());
    }
}
