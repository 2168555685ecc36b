/*
 * Tests five per-screen playlist managers, which run as IntentServices and report through
 * LocalBroadcastManager. Each test calls onHandleIntent directly on a created but unstarted
 * service, then idles the main looper so the local broadcasts arrive. The recorder reduces each
 * broadcast to the last segment of its action plus any playlist id, status and filename extras,
 * joined by colons, so a test compares short strings such as
 * "PLAYLIST_SAVED:Audio358384_playlist.json". expandSaveAndLoad runs one shared scenario against
 * any manager through method references to its static playlist slot and its status. Because those
 * slots are static, tearDown clears every one of them and unregisters the receiver.
 */
package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every manager's extras share this prefix, so a single constant builds both the intents and
     * the keys the recorder reads.
     */
    private static final String EXTRA = "com.mivorio.dev601399.app628826.PlaylistManager.extra.";

    /**
     * The recorder fills this list and handle clears it, so it only ever holds the broadcasts of
     * one handled intent.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // For example, an action ending in ".broadcast.PLAYLIST_SAVED" yields
            // "PLAYLIST_SAVED".
            String name = action.substring(action.lastIndexOf('.') + 1);
            // The order of the extras fixes the string, so a cancelled expansion reads
            // "ERROR:list:CANCELLED_EXPANDING", with the id before the status.
            for (String extra : new String[] {"PLAYLIST_ID", "STATUS", "FILENAME"}) {
                if (intent.hasExtra(EXTRA + extra)) {
                    name += ":" + intent.getStringExtra(EXTRA + extra);
                }
            }
            broadcasts.add(name);
        }
    };

    @After
    public void tearDown() {
        // Tests that never call listen still unregister the receiver here.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        // The managers keep their lists in static fields, which outlive a test.
        Audio358384_PlaylistManager.setCurrentPlaylist(null);
        Audio358385_PlaylistManager.setCurrentPlaylist(null);
        Audio358386_PlaylistManager.setLoadedPlaylist(null);
        Audio358388_PlaylistManager.setCurrentPlaylist(null);
        Audio358390_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Records the broadcasts of the screen's manager. */
    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.mivorio.dev601399.app628826." + screen + ".PlaylistManager.broadcast." + name);
        }
        // An intent matches only if the filter lists every category it carries, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    /** Runs the intent through the manager and returns the broadcasts it caused. */
    private List<String> handle(Consumer<Intent> manager, Intent intent) {
        // The list is cleared first so the result holds only this intent's broadcasts, and a copy
        // is returned so later clears leave it unchanged.
        broadcasts.clear();
        manager.accept(intent);
        // Local broadcasts are sent through the main looper, which only runs them when idled.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(broadcasts);
    }

    /**
     * EXPAND of the seed list from resource arrays, saved after, then LOAD of the saved file,
     * through the screen's manager (its static slot set and read by the given calls).
     */
    private void expandSaveAndLoad(String screen, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
            Supplier<PlaylistStatus> readStatus, Consumer<Intent> manager, Intent loadIntent) {
        // The id and the file name both come from the screen name and appear in the expected
        // broadcasts below.
        String id = "com.mivorio.dev601399.app628826." + screen;
        String file = screen + "_playlist.json";
        listen(screen);
        // The seed list has no tracks; EXPAND fills it from the Audio358385 resource arrays, which
        // every manager is given here.
        setPlaylist.accept(new Playlist.PlaylistBuilder(id, "Sample").build());
        Intent expand = new Intent("com.mivorio.dev601399.app628826." + screen + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio358385_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio358385_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio358385_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio358385_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // Expanding is reported before saving, and the three resource entries become three tracks.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:" + id, "PLAYLIST_SAVED:" + file), handle(manager, expand));
        assertEquals(PlaylistStatus.SAVED, readStatus.get());
        assertEquals(3, getPlaylist.get().size());

        // Emptying the slot makes the list that follows come from the saved file alone.
        setPlaylist.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED:" + id + ":" + file), handle(manager, loadIntent));
        // A successful load resets the stored status from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus.get());
        // The third item, at index 2, must come back from the file with its url and its STREAM
        // source intact.
        assertEquals("http://127.0.0.1:8642/live/stream.wav", getPlaylist.get().getUrl(2));
        assertEquals(AudioItem.Source.STREAM, getPlaylist.get().getItem(2).source);
    }

    @Test
    public void manager384ExpandsSavesAndLoads() {
        // create runs onCreate without starting the service, so no worker thread handles intents;
        // the test feeds them to onHandleIntent on its own thread.
        Audio358384_PlaylistManager manager = Robolectric.buildIntentService(Audio358384_PlaylistManager.class).create().get();
        expandSaveAndLoad("Audio358384", Audio358384_PlaylistManager::setCurrentPlaylist, Audio358384_PlaylistManager::getCurrentPlaylist,
                () -> Audio358384_PlaylistManager.readStatus(context), manager::onHandleIntent,
                Audio358384_PlaylistManager.createLoadIntent(context, "Audio358384_playlist.json"));
    }

    @Test
    public void manager385ExpandsSavesAndLoads() {
        Audio358385_PlaylistManager manager = Robolectric.buildIntentService(Audio358385_PlaylistManager.class).create().get();
        expandSaveAndLoad("Audio358385", Audio358385_PlaylistManager::setCurrentPlaylist, Audio358385_PlaylistManager::getCurrentPlaylist,
                () -> Audio358385_PlaylistManager.readStatus(context), manager::onHandleIntent,
                Audio358385_PlaylistManager.createLoadIntent(context, "Audio358385_playlist.json"));
    }

    @Test
    public void manager386ExpandsSavesAndLoads() {
        Audio358386_PlaylistManager manager = Robolectric.buildIntentService(Audio358386_PlaylistManager.class).create().get();
        expandSaveAndLoad("Audio358386", Audio358386_PlaylistManager::setLoadedPlaylist, Audio358386_PlaylistManager::getLoadedPlaylist,
                () -> Audio358386_PlaylistManager.readStatus(context), manager::onHandleIntent,
                Audio358386_PlaylistManager.createLoadIntent(context, "Audio358386_playlist.json"));
    }

    @Test
    public void manager388ExpandsSavesAndLoads() {
        Audio358388_PlaylistManager manager = Robolectric.buildIntentService(Audio358388_PlaylistManager.class).create().get();
        expandSaveAndLoad("Audio358388", Audio358388_PlaylistManager::setCurrentPlaylist, Audio358388_PlaylistManager::getCurrentPlaylist,
                () -> Audio358388_PlaylistManager.readStatus(context), manager::onHandleIntent,
                Audio358388_PlaylistManager.createLoadIntent(context, "Audio358388_playlist.json"));
    }

    @Test
    public void manager390ExpandsSavesAndLoads() {
        Audio358390_PlaylistManager manager = Robolectric.buildIntentService(Audio358390_PlaylistManager.class).create().get();
        expandSaveAndLoad("Audio358390", Audio358390_PlaylistManager::setLoadedPlaylist, Audio358390_PlaylistManager::getLoadedPlaylist,
                () -> Audio358390_PlaylistManager.readStatus(context), manager::onHandleIntent,
                Audio358390_PlaylistManager.createLoadIntent(context, "Audio358390_playlist.json"));
    }

    @Test
    public void aMissingOrStaleFileIsNotLoadedAndCancelWinsOverALoad() throws IOException, InterruptedException {
        listen("Audio358390");
        Audio358390_PlaylistManager manager = Robolectric.buildIntentService(Audio358390_PlaylistManager.class).create().get();
        Intent load = new Intent("com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.action.LOAD")
                .putExtra(EXTRA + "FILENAME", "saved.json");

        // No file has been saved yet, so the load reports NOT_FOUND with the file name.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND:saved.json"), handle(manager::onHandleIntent, load));

        // The list is saved through PlaylistStore directly, without going through the manager.
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder("id", "Sample").build()).save(context, "saved.json");
        // After 5 ms of sleep the file is at least 5 ms old, which is past the 1 ms limit added
        // next, so the load reports STALE.
        Thread.sleep(5);
        // The same intent is reused, so the file name stays and only the age limit is added.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE:saved.json"), handle(manager::onHandleIntent, load));
        assertEquals(PlaylistStatus.STALE, Audio358390_PlaylistManager.readStatus(context));

        // The cancel goes through onStartCommand, where the service is handed its intents, so it
        // is expected to take effect before the next intent is handled.
        manager.onStartCommand(new Intent("com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.action.CANCEL"), 0, 1);
        // A cancelled load reports ERROR with the file name and no playlist id, and the stored
        // status records CANCELLED_LOADING.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING:saved.json"),
                handle(manager::onHandleIntent, Audio358390_PlaylistManager.createLoadIntent(context, "saved.json")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio358390_PlaylistManager.readStatus(context));
    }

    @Test
    public void aFileThatIsNotASavedListEndsInErrorLoading() throws IOException {
        listen("Audio358384");
        try (OutputStream out = context.openFileOutput("Audio358384_playlist.json", Context.MODE_PRIVATE)) {
            // A lone brace is a truncated JSON document, so the file exists but cannot be read as
            // a list.
            out.write("{".getBytes());
        }
        Audio358384_PlaylistManager manager = Robolectric.buildIntentService(Audio358384_PlaylistManager.class).create().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING:Audio358384_playlist.json"),
                handle(manager::onHandleIntent, Audio358384_PlaylistManager.createLoadIntent(context, "Audio358384_playlist.json")));
        // After the error the manager must no longer report that it is loading or expanding.
        assertFalse(Audio358384_PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void anExpansionAfterACancelIsReportedOnceAsCancelled() {
        listen("Audio358386");
        // EXPAND needs a list in the slot, and its id "list" is the one expected in the error
        // broadcast.
        Audio358386_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("list", "Sample").build());
        Audio358386_PlaylistManager manager = Robolectric.buildIntentService(Audio358386_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent("com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.action.CANCEL"), 0, 1);
        // The EXPAND intent carries no resource ids, and only a single cancellation broadcast is
        // expected.
        assertEquals(Arrays.asList("ERROR:list:CANCELLED_EXPANDING"),
                handle(manager::onHandleIntent, new Intent("com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.action.EXPAND")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio358386_PlaylistManager.readStatus(context));
    }
}
