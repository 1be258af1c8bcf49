/*
 * Robolectric tests of the PlaylistManager IntentService: loading, expanding, saving and
 * cancelling playlists, and reading the status it stores. Most tests start the manager with an
 * intent, run that intent through onHandleIntent with Broadcasts.runNextStartedService, and wait
 * for one broadcast whose STATUS, FILENAME or PLAYLIST_ID extra they check. The current playlist
 * is static state that must also be the object in AudioService.playlist, so setUp clears both.
 * Playlist files are JSON written to the application's private files directory.
 */
package com.evretec.buzzer.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from the prefix PlaylistManager reports, while extra
     * keys use the fixed EXTRA string.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.evretec.buzzer.sounds.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Both statics are cleared because a playlist left by an earlier test would reach later
        // ones, and assertSame checks the two fields hold the same object.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        broadcasts = new Broadcasts(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    }

    /**
     * Writes a playlist with fixed id "buzzers" and texts, the given creation time in milliseconds
     * and the given track file names; mode 0 is MODE_PRIVATE, which replaces an earlier file of
     * that name.
     */
    private void writePlaylistFile(String filename, long createdAt, String... files) throws Exception {
        JSONObject json = new JSONObject().put("playlistId", "buzzers").put("title", "Buzzers")
                .put("subtitle", "Loud ones").put("description", "All the buzzers").put("category", "sounds")
                .put("createdAt", createdAt).put("tracks", new JSONArray(files));
        try (OutputStream out = app.openFileOutput(filename, 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** Starts the manager as a caller does and runs the intent that Android hands it. */
    private Intent send(Intent intent, String broadcast) throws Exception {
        // Under Robolectric startService only records the intent; runNextStartedService checks it
        // targets PlaylistManager and handles it, then the wanted broadcast is awaited.
        app.startService(intent);
        Broadcasts.runNextStartedService(PlaylistManager.class);
        return broadcasts.await(broadcast);
    }

    private Intent action(String name) {
        // Explicit intent for PlaylistManager with an action such as PREFIX + "action.SAVE" and no
        // data URI.
        return new Intent(PREFIX + "action." + name, null, app, PlaylistManager.class);
    }

    private Intent expandIntent() {
        // The expand action takes track details from these four parallel arrays; a track file
        // absent from the files array makes it fail, as tested below.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void loadsSavedPlaylist() throws Exception {
        // createdAt is the current time, so the file is not old.
        writePlaylistFile("buzzers.json", System.currentTimeMillis(), "buzzer_alarm.mp3");

        Intent loaded = send(PlaylistManager.createLoadIntent(app, "buzzers.json"), LOADED);

        assertEquals("buzzers.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("buzzers", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertEquals("Buzzers", PlaylistManager.getCurrentPlaylist().title);
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        // Four failures in one test: received is cleared before the second and third cases so
        // await cannot return an earlier NOT_LOADED; the fourth waits for ERROR, which no earlier
        // case sent.
        Intent missing = send(PlaylistManager.createLoadIntent(app, "missing.json"), NOT_LOADED);
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        // Created two days ago (2 × 86,400,000 ms) and loaded with a one-day MAX_AGE_MILLISECS, so
        // its age passes the limit and it is reported STALE.
        writePlaylistFile("old.json", System.currentTimeMillis() - 2 * 86400000L, "buzzer_alarm.mp3");
        Intent stale = send(PlaylistManager.createLoadIntent(app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), NOT_LOADED);
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        Intent broken = send(PlaylistManager.createLoadIntent(app, "broken.json"), NOT_LOADED);
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));

        // An empty file name is answered with the ERROR broadcast, not NOT_LOADED, though its
        // status is ERROR_LOADING like the broken file.
        Intent unnamed = send(PlaylistManager.createLoadIntent(app, ""), ERROR);
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsCurrentPlaylistAndSavesIt() throws Exception {
        writePlaylistFile("buzzers.json", System.currentTimeMillis(), "buzzer_alarm.mp3", "buzzer_classic.mp3");
        send(PlaylistManager.createLoadIntent(app, "buzzers.json"), LOADED);

        // Expansion works on the playlist already loaded and builds its tracks in the order of the
        // file's track list, as the checks on items 0 and 1 show.
        Intent expanded = send(expandIntent(), EXPANDED);

        assertEquals("buzzers", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.readStatus(app));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals(2, playlist.tracks.size());
        assertEquals("Alarm buzzer", playlist.tracks.get(0).title);
        assertEquals("A long, loud alarm", playlist.tracks.get(0).description);
        assertEquals("long", playlist.tracks.get(0).type);
        assertEquals("Classic buzzer", playlist.tracks.get(1).title);

        // With SAVE_AFTER_EXPANDING the same request also writes the playlist to FILENAME and
        // answers with SAVED.
        Intent saved = send(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"), SAVED);
        assertEquals("expanded.json", saved.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandFailsWithoutPlaylistUnknownTrackOrUnevenArrays() throws Exception {
        Intent noPlaylist = send(expandIntent(), ERROR);
        assertEquals("ERROR_EXPANDING", noPlaylist.getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        writePlaylistFile("unknown.json", System.currentTimeMillis(), "buzzer_alarm.mp3", "no_such_track.mp3");
        send(PlaylistManager.createLoadIntent(app, "unknown.json"), LOADED);
        Intent unknownTrack = send(expandIntent(), ERROR);
        assertEquals("ERROR_EXPANDING", unknownTrack.getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        writePlaylistFile("buzzers.json", System.currentTimeMillis(), "buzzer_alarm.mp3");
        send(PlaylistManager.createLoadIntent(app, "buzzers.json"), LOADED);
        // A framework array replaces the titles so the arrays are uneven; the failed expansion
        // leaves the loaded playlist with no tracks.
        Intent uneven = send(expandIntent().putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes), ERROR);
        assertEquals("ERROR_EXPANDING", uneven.getStringExtra(EXTRA + "STATUS"));
        assertTrue(PlaylistManager.getCurrentPlaylist().tracks.isEmpty());
    }

    @Test
    public void savesCurrentPlaylistSoThatItLoadsBack() throws Exception {
        // A creation time of 1000 ms lets the final check show that saving stamps a new creation
        // time instead of keeping the loaded one; no MAX_AGE is given, so the old file still
        // loads.
        writePlaylistFile("buzzers.json", 1000L, "buzzer_alarm.mp3", "buzzer_classic.mp3");
        send(PlaylistManager.createLoadIntent(app, "buzzers.json"), LOADED);

        send(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"), SAVED);
        // With the current playlist cleared, everything checked next comes from loading copy.json.
        PlaylistManager.setCurrentPlaylist(null);
        broadcasts.received.clear();
        Intent loaded = send(PlaylistManager.createLoadIntent(app, "copy.json"), LOADED);

        assertEquals("buzzers", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist copy = PlaylistManager.getCurrentPlaylist();
        assertEquals("Buzzers", copy.title);
        assertEquals("Loud ones", copy.subtitle);
        assertEquals("All the buzzers", copy.description);
        assertEquals("sounds", copy.category);
        assertEquals("buzzer_alarm.mp3", copy.trackInfos.get(0).file);
        assertEquals("buzzer_classic.mp3", copy.trackInfos.get(1).file);
        // A separate PlaylistLoader reads createdAtMillisecs straight from the saved file, without
        // the service.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "copy.json");
        assertTrue(loader.createdAtMillisecs > 1000L);
    }

    @Test
    public void saveFailsWithoutPlaylistOrFilename() throws Exception {
        Intent noPlaylist = send(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"), ERROR);
        assertEquals("ERROR_SAVING", noPlaylist.getStringExtra(EXTRA + "STATUS"));

        writePlaylistFile("buzzers.json", System.currentTimeMillis(), "buzzer_alarm.mp3");
        send(PlaylistManager.createLoadIntent(app, "buzzers.json"), LOADED);
        broadcasts.received.clear();
        // No FILENAME extra: the save fails with ERROR_SAVING and copy.json is still not written.
        Intent noFilename = send(action("SAVE"), ERROR);
        assertEquals("ERROR_SAVING", noFilename.getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("copy.json").exists());
    }

    @Test
    public void cancelledServiceDoesNotLoad() throws Exception {
        writePlaylistFile("buzzers.json", System.currentTimeMillis(), "buzzer_alarm.mp3");
        PlaylistManager service =
                Robolectric.buildService(PlaylistManager.class).create().get();

        // CANCEL goes through onStartCommand, then the load is handled directly; it reports
        // CANCELLED_LOADING and sets no playlist.
        service.onStartCommand(action("CANCEL"), 0, 1);
        service.onHandleIntent(PlaylistManager.createLoadIntent(app, "buzzers.json"));

        Intent error = broadcasts.await(ERROR);
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusReadersTellTheStoredStatus() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each row holds the expected isExpanding, isLoadingOrExpanding and isSavingOrExpanding
        // for the status at the same index; for example EXPANDING gives true for all three and
        // SAVED for none.
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // as a service that was killed at work leaves it
            app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                    .putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], PlaylistManager.readStatus(app).name());
            assertEquals(expected[i][0], PlaylistManager.isExpanding(app));
            assertEquals(expected[i][1], PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(expected[i][2], PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
