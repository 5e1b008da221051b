/*
 * Application subclass that builds shared state once, at process start. It reads
 * assets/metadata.json with Gson and then creates the settings, theme, database, caches, sync,
 * media, tracking and forum helpers. These are kept in public fields that other code reads from
 * the application object. The metadata must be loaded first because several constructors and the
 * database import take it. startActivity is overridden so any intent started from this context
 * gets FLAG_ACTIVITY_NEW_TASK.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Database;
import com.appyet.data.FeedCache;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.Analytics;
import com.appyet.manager.MediaController;
import com.appyet.manager.ModuleSelector;
import com.appyet.manager.ScreenTracker;
import com.appyet.manager.Settings;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.UiSettings;
import com.appyet.metadata.Metadata;
import com.appyet.sync.SyncService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.forum.helper.CredentialStore;
import app.forum.helper.ForumHelper;
import app.forum.helper.ForumState;
import app.util.ErrorLogger;

/**
 * The application object: reads the metadata and creates every manager the screens read, once, at start.
 */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public Database database;
    public FeedCache feedCache;
    public SyncService syncService;
    public Settings settings;
    public UiSettings uiSettings;
    public ThemeManager themeManager;
    public MediaController mediaController;
    public ScreenTracker screenTracker;
    public Analytics analytics;
    public ModuleSelector moduleSelector;
    public ForumHelper forumHelper;
    public CredentialStore credentialStore;
    public ForumState forumState;
    public RecyclerView.RecycledViewPool recycledViewPool;
    /**
     * This is copied once from the metadata setting in onCreate.
     */
    public boolean placeholdersDisabled;
    /**
     * The value is the package name plus ".REFRESH", so it differs for each app package built from
     * this code.
     */
    public String refreshAction;
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        refreshAction = getPackageName() + ".REFRESH";
        // try-with-resources closes the asset stream even when parsing fails. UTF-8 is named
        // explicitly rather than relying on the platform default.
        try (InputStreamReader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception e) {
            // Any read or parse error is rethrown unchecked, so the process stops here instead of
            // continuing with null metadata.
            throw new IllegalStateException("assets/metadata.json cannot be read", e);
        }
        placeholdersDisabled = metadata.MetadataSetting.IsPlaceholdersDisabled;
        settings = new Settings(this);
        uiSettings = new UiSettings(metadata.MetadataSetting);
        themeManager = new ThemeManager(this, metadata.MetadataSetting);
        database = new Database(this);
        // Inserts the metadata's modules and feeds that the database does not yet hold. It must
        // follow the metadata read above.
        database.importMetadata(metadata);
        feedCache = new FeedCache(this);
        syncService = new SyncService(this);
        mediaController = new MediaController(this);
        ExoDownLoadManger.init(this);
        screenTracker = new ScreenTracker();
        analytics = new Analytics();
        moduleSelector = new ModuleSelector();
        forumHelper = new ForumHelper(this);
        credentialStore = new CredentialStore(this);
        forumState = new ForumState();
        // A single pool is shared across lists; releaseMemory clears it.
        recycledViewPool = new RecyclerView.RecycledViewPool();
        // Fresco is initialised last, with an image pipeline that uses buffer memory chunks.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(), null, false);
    }

    public int getActiveSyncCount() {
        return syncService.getActiveSyncCount();
    }

    /**
     * Empties the shared view pool and Fresco's in-memory image caches. Disk caches are not
     * cleared by these calls.
     */
    public void releaseMemory() {
        recycledViewPool.clear();
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /**
     * Any exception, including a null url or no app able to open it, is logged and not passed to
     * the caller.
     */
    public void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK. The
        // flag is added to the caller's own intent object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
