/*
 * Models a playlist at two levels. TrackInfos are the file names a playlist file lists. Tracks are
 * those names filled in with title, description and type from parallel arrays. PlaylistLoader
 * reads and writes the JSON file, and the Playlist constructor copies its fields. PlaylistExpander
 * builds a new Playlist from an id and TrackInfos plus title fields the caller sets before expand.
 * Loader and expander each keep a volatile state that another thread can set to CANCELLED. Their
 * loops check it between steps and stop early.
 */
package com.evretec.buzzer.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its TrackInfos as listed in its file and, once expanded, its Tracks.
 */
public class Playlist {
    String playlistId;
    String title;
    String subtitle;
    String description;
    String category;
    List<TrackInfo> trackInfos = new ArrayList<>();
    /**
     * Stays empty for a playlist built from a loader; only PlaylistExpander fills it.
     */
    List<Track> tracks = new ArrayList<>();

    /**
     * Used only by PlaylistExpander, which sets every field itself.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that the loader has read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        playlistId = loader.playlistId;
        title = loader.title;
        subtitle = loader.subtitle;
        description = loader.description;
        category = loader.category;
        // The same list object as the loader's, not a copy, so changes made through either show in
        // both.
        trackInfos = loader.trackInfos;
    }

    /**
     * What a playlist file lists for one track: its file, which names it in the app's arrays.
     */
    static class TrackInfo {
        /**
         * Must equal an entry of the files array exactly, case included, or expansion fails.
         */
        final String file;

        TrackInfo(String file) {
            this.file = file;
        }
    }

    /**
     * An expanded track.
     */
    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Loads a playlist from, or saves it to, a JSON file in the app's private files.
     */
    static class PlaylistLoader {
        enum LoaderState {STARTED, RUNNING, CANCELLED, FAILED, DONE}

        /**
         * load moves it to RUNNING, then to DONE or FAILED, or leaves it CANCELLED.
         */
        volatile LoaderState state = LoaderState.STARTED;
        /**
         * Set only by load; save ignores it and writes the current time instead.
         */
        long createdAtMillisecs;
        String playlistId;
        String title;
        String subtitle;
        String description;
        String category;
        List<TrackInfo> trackInfos = new ArrayList<>();

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            playlistId = playlist.playlistId;
            title = playlist.title;
            subtitle = playlist.subtitle;
            description = playlist.description;
            category = playlist.category;
            // Shares the playlist's list rather than copying it.
            trackInfos = playlist.trackInfos;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the file; stops early once cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException                   when the file cannot be read.
         */
        void load(Context context, String filename) throws IOException {
            // Cancelled before starting: returns with no fields touched and the state left
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    // A cancel during the read returns here with every field unchanged and no
                    // exception.
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // playlistId, createdAt and tracks are required and throw JSONException when
                // missing; the optString fields become "". A failure at tracks leaves the fields
                // above already overwritten.
                playlistId = json.getString("playlistId");
                title = json.optString("title");
                subtitle = json.optString("subtitle");
                description = json.optString("description");
                category = json.optString("category");
                createdAtMillisecs = json.getLong("createdAt");
                JSONArray files = json.getJSONArray("tracks");
                // A new list, so a Playlist built from an earlier load keeps its own.
                trackInfos = new ArrayList<>();
                // A cancel here leaves trackInfos partly filled while the state stays CANCELLED,
                // so callers must check isCancelled before using the list.
                for (int i = 0; i < files.length() && !isCancelled(); i++) {
                    trackInfos.add(new TrackInfo(files.getString(i)));
                }
            } catch (IOException e) {
                // Also rethrows FileNotFoundException unchanged, so callers can still tell a
                // missing file apart.
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel that arrived during parsing keeps the state CANCELLED rather than DONE.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Writes the playlist with the time of the save as its createdAt.
         */
        void save(Context context, String filename) throws IOException {
            // Overwrites CANCELLED, so a save always runs.
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray files = new JSONArray();
                for (TrackInfo trackInfo : trackInfos) {
                    files.put(trackInfo.file);
                }
                // JSONObject.put drops null values, so a null title is left out and reads back as
                // "". A null playlistId is also left out, and the next load then fails on
                // getString.
                JSONObject json = new JSONObject()
                        .put("playlistId", playlistId)
                        .put("title", title)
                        .put("subtitle", subtitle)
                        .put("description", description)
                        .put("category", category)
                        .put("createdAt", System.currentTimeMillis())
                        .put("tracks", files);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unwritable playlist file " + filename, e);
            }
            // The file's createdAt is now the save time; e.g. loading and re-saving an old file
            // updates it.
            state = LoaderState.DONE;
        }
    }

    /**
     * Expands a playlist's TrackInfos into Tracks, taken from the app's arrays.
     */
    static class PlaylistExpander {
        enum ExpanderState {STARTED, RUNNING, CANCELLED, FAILED, DONE}

        volatile ExpanderState state = ExpanderState.STARTED;
        /**
         * Null until the caller sets them; copied into the expanded playlist as they are.
         */
        String title;
        String subtitle;
        String description;
        String category;
        private final String playlistId;
        private final List<TrackInfo> trackInfos;
        private Playlist playlist;

        PlaylistExpander(String playlistId, List<TrackInfo> trackInfos) {
            this.playlistId = playlistId;
            // The list is kept as given, and the expanded playlist shares it.
            this.trackInfos = trackInfos;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Each TrackInfo takes the title, description and type at its file's index in files.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Cleared first, so a failed or cancelled run never returns an earlier result.
            playlist = null;
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // The arrays are parallel; e.g. 3 files and 2 titles fail before any track is built.
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                state = ExpanderState.FAILED;
                return this;
            }
            List<String> fileList = Arrays.asList(files);
            List<Track> tracks = new ArrayList<>();
            for (TrackInfo trackInfo : trackInfos) {
                if (isCancelled()) {
                    return this;
                }
                // indexOf takes the first match, so a duplicated name uses its first index. One
                // unknown file fails everything, e.g. TrackInfos [a, x] against files [a, b].
                int index = fileList.indexOf(trackInfo.file);
                if (index < 0) {
                    state = ExpanderState.FAILED;
                    return this;
                }
                // Tracks follow trackInfos' order, and a file listed twice gives two Tracks.
                tracks.add(new Track(files[index], titles[index], descriptions[index], trackTypes[index]));
            }
            Playlist expanded = new Playlist();
            expanded.playlistId = playlistId;
            expanded.title = title;
            expanded.subtitle = subtitle;
            expanded.description = description;
            expanded.category = category;
            expanded.trackInfos = trackInfos;
            expanded.tracks = tracks;
            playlist = expanded;
            // A cancel that comes after DONE still makes getPlaylist return null.
            state = ExpanderState.DONE;
            return this;
        }

        /**
         * @return The expanded playlist, or null when cancelled or when it could not be expanded.
         */
        Playlist getPlaylist() {
            return isCancelled() ? null : playlist;
        }
    }
}
